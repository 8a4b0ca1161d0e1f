/*
 * Maps a tap on one of the chat input panel's option positions, 0 to 6, to an action on the owning
 * ChatActivity. Position 0 starts a call after a permission check. Positions 1 to 6 first close
 * the emotion panel held in the activity's static chatOptionsFragment, then open another screen,
 * passing the peer's id, name or avatar taken from the activity's statics and fields. Any other
 * position matches no case and does nothing. Screens opened for a result report back to the
 * activity's onActivityResult under the request code given here.
 */
package com.cyridor.app.activity.message;

import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.cyridor.app.TimeApplication;
import com.cyridor.app.activity.publish.PublishTaskPosiActivity;
import com.cyridor.app.fragment.inputoptionsfragment.InputOptionsFragment;
import com.cyridor.app.photoalbum.PickOrTakeImageActivity;
import com.cyridor.app.utils.PermissionCheck;

/**
 * Holds only the activity it was built with, and each branch reads the peer data at tap time, so
 * the extras carry whatever the activity holds at that moment.
 */
class InputOptionItemClickListener implements InputOptionsFragment.OptionOnitemClickListener {
    final ChatActivity activity;

    InputOptionItemClickListener(ChatActivity activity) {
       this.activity = activity;
    }

    /**
     * The API 23 annotation covers requestPermissions. On older releases case 0 never reaches that
     * call, because the version flag sends it straight to startCall.
     */
    @Override
    @RequiresApi(
       api = Build.VERSION_CODES.M
    )
    public void onOptionItemClick(AdapterView<?> adapterView, View view, int position, long id) {
       // The request codes below must match what the activity's result handling expects.
       switch (position) {
          case 0:
             // Before Marshmallow, permissions are granted at install, so the call starts
             // directly.
             if(TimeApplication.isMarshmallowOrLater) {
                // The storage check and the audio check must both pass; if either fails, no call
                // starts and the permissions are requested instead.
                if(PermissionCheck.checkSdcardAccess() && ChatActivity.canRecordAudio(this.activity.getApplicationContext())) {
                   this.activity.startCall();
                } else {
                   // Request code 11 comes back as a permission result, separate from the
                   // complaint screen's activity result code 11.
                   Toast.makeText(this.activity, "请打开录音和读写手机权限和短信权限", Toast.LENGTH_SHORT).show();
                   this.activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.MOUNT_UNMOUNT_FILESYSTEMS"}, 11);
                }
             } else {
                this.activity.startCall();
             }
             break;
          case 1:
             // Every option that opens another screen hides the emotion panel first.
             ChatActivity.chatOptionsFragment.hideEmotionPanel();

             // The picked images come back under request code 100, which is a literal here rather
             // than a ChatActivity constant.
             Intent imageIntent = new Intent(this.activity, PickOrTakeImageActivity.class);
             this.activity.startActivityForResult(imageIntent, 100);
             break;
          case 2:
             ChatActivity.chatOptionsFragment.hideEmotionPanel();

             Intent intent = new Intent();
             intent.setClass(this.activity, LocationPickerActivity.class);
             intent.putExtra("isOnlyDisplay", false);
             this.activity.startActivityForResult(intent, ChatActivity.REQUEST_LOCATION);
             break;
          case 3:
             ChatActivity.chatOptionsFragment.hideEmotionPanel();

             Intent intent1 = new Intent(this.activity, ContactActivity.class);
             intent1.putExtra("contactactivity_choose_person", true);
             this.activity.startActivityForResult(intent1, ChatActivity.REQUEST_CONTACT);
             break;
          case 4:
             ChatActivity.chatOptionsFragment.hideEmotionPanel();

             Intent intent2 = new Intent(this.activity, TipActivity.class);
             // If the peer id or name is null at tap time, the extra is stored as null and passed
             // through.
             intent2.putExtra("tipactivity_userid", ChatActivity.peerUserId);
             intent2.putExtra("tipactivity_username", ChatActivity.peerName);
             intent2.putExtra("tipactivity_user_avator", this.activity.peerAvatar);
             this.activity.startActivityForResult(intent2, ChatActivity.REQUEST_RED_PACKET);
             break;
          case 5:
             ChatActivity.chatOptionsFragment.hideEmotionPanel();

             Intent intent3 = new Intent(this.activity, PublishTaskPosiActivity.class);
             intent3.putExtra("publish_task_userid", ChatActivity.peerUserId);
             intent3.putExtra("publish_task_name", ChatActivity.peerName);
             intent3.putExtra("flag", 3);
             // Started without a request code, so no result comes back here.
             this.activity.startActivity(intent3);
             break;
          case 6:
             ChatActivity.chatOptionsFragment.hideEmotionPanel();

             Intent intent4 = new Intent(this.activity, ComplaintActivity.class);
             intent4.putExtra("complaint_userID", ChatActivity.peerUserId);
             this.activity.startActivityForResult(intent4, ChatActivity.REQUEST_SUBMIT_COMMENT);
       }

    }
}
