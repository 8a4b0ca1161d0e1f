/*
 * Sends a batch of selected image paths one by one through ChatActivity.sendImage, after resetting
 * the activity's retry counter and recording the batch size.
 */
package com.cyridor.app.activity.message;

import com.cyridor.app.utils.DialogUtils;

import java.util.Iterator;
import java.util.List;

class SendImagesRunnable implements Runnable {
    final ChatActivity activity;
    final List pendingPaths;

    SendImagesRunnable(ChatActivity activity, List pendingPaths) {
       this.activity = activity;
       this.pendingPaths = pendingPaths;
    }

    @Override
    public void run() {
       this.activity.retryCount = 0;
       this.activity.sentCount = this.pendingPaths.size();
       Iterator iterator = this.pendingPaths.iterator();

       while(iterator.hasNext()) {
          String path = (String)iterator.next();
          // Stops the remaining sends once the activity's sendingCount is 1 and dismisses the
          // dialog. This loop never changes that counter itself.
          if(this.activity.sendingCount == 1) {
             DialogUtils.dismissDialog();
             break;
          }

          DialogUtils.dismissDialog();
          this.activity.sendImage(path);
       }

    }
}
