/*
 * Handles the result of an OSS object download for a chat message. On success it streams the
 * object into the local file while updating the file body's progress, compresses image messages,
 * marks the message Delivered when asked to, removes it from ChatActivity's pending set and passes
 * the result to the wrapped callback. On a file or read error it marks the message
 * DeliveryFileFailed instead and reports failure onward. A failed request starts the whole
 * download again through ChatActivity.downloadFile.
 */
package com.cyridor.app.activity.message;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.zenmeza.android.sdk.manager.PTChatManager;
import com.zenmeza.android.sdk.model.message.PTChatMessage;
import com.zenmeza.android.sdk.model.message.PTMessage;
import com.zenmeza.android.sdk.model.msgbody.PTFileMessageBody;
import com.zenmeza.android.sdk.model.msgbody.PTImageMessageBody;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class DownloadCompletedCallback implements OSSCompletedCallback {
    final String localPath;
    final PTChatMessage message;
    /**
     * When false, the message status is left untouched and no chat-list refresh is triggered.
     */
    final boolean updateStatus;
    /**
     * Optional downstream callback that may be null, in which case results are applied only to the
     * message.
     */
    final OSSCompletedCallback callback;
    final Context context;
    /**
     * Kept so that retryDownload can reissue the download with identical arguments.
     */
    final String objectKey;

    DownloadCompletedCallback(String localPath, PTChatMessage message, boolean updateStatus, OSSCompletedCallback callback, Context context, String objectKey) {
       this.localPath = localPath;
       this.message = message;
       this.updateStatus = updateStatus;
       this.callback = callback;
       this.context = context;
       this.objectKey = objectKey;
    }

    @Override
    public void onFailure(OSSRequest request, ClientException clientExcepion, ServiceException serviceException) {
       // Every failure starts a fresh download with the same key and path, and the retry is given
       // the same callback.
       this.retryDownload((GetObjectRequest)request, clientExcepion, serviceException);
    }

    @Override
    public void onSuccess(OSSRequest request, OSSResult result) {
       this.writeDownloadedFile((GetObjectRequest)request, (GetObjectResult)result);
    }

    // Copies the downloaded object to the local file, reporting progress on the message body.
    public void writeDownloadedFile(GetObjectRequest request, GetObjectResult result) {
       InputStream inputStream = result.getObjectContent();
       File file = new File(this.localPath);

       try {
          OutputStream out = new FileOutputStream(file);
          // Copies in 2048-byte chunks, and the running total drives the progress value.
          byte[] bytes = new byte[2048];
          long downloadedBytes = 0L;
          // Progress is the fraction downloaded so far, for example 1024 of 4096 bytes gives 0.25.
          long fileSize = result.getContentLength();

          PTFileMessageBody fileBody =null;
          // The cast fails for messages without a file body; progress is then not reported, but
          // the copy still proceeds.
          try{
              fileBody = (PTFileMessageBody) this.message.getBody();
          }catch (Exception e){
              e.printStackTrace();
          }
          try {
             int downloadBytes;
             while((downloadBytes = inputStream.read(bytes)) != -1) {
                downloadedBytes += downloadBytes;
                out.write(bytes, 0, downloadBytes);
                if(fileBody != null) {
                   fileBody.setProgress(((float)downloadedBytes / (float)fileSize));
                }
             }
          } catch (IOException readException) {
             // On a read error the partial file is closed and deleted before rethrowing, so no
             // truncated file stays at localPath. The rethrow is handled by the IOException branch
             // below.
             out.close();
             file.delete();
             throw readException;
          }

          out.close();
       } catch (FileNotFoundException notFoundException) {
          notFoundException.printStackTrace();
          // On failure, status and chat-list refresh happen only when updateStatus is set. The
          // pending entry is then cleared, and the downstream callback gets onFailure with null
          // exceptions.
          if(this.updateStatus) {
             this.message.setStatus(PTMessage.MessageStatus.DeliveryFileFailed);
             PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).OnChatListChanged();
          }

          if(this.message != null) {
            ChatActivity.removePendingMessage(this.message.getMessageID());
          }

          if(this.callback != null) {
             this.callback.onFailure(request, null, null);
          }

          return;
       } catch (IOException ioException) {
          ioException.printStackTrace();
          if(this.updateStatus) {
             this.message.setStatus(PTMessage.MessageStatus.DeliveryFileFailed);
             PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).OnChatListChanged();
          }

          if(this.message != null) {
             ChatActivity.removePendingMessage(this.message.getMessageID());
          }

          if(this.callback != null) {
             this.callback.onFailure(request, null, null);
          }

          return;
       } finally {
          // Closes the input stream on every path, including the early returns from the catch
          // blocks.
          try {
             inputStream.close();
          } catch (IOException closeException) {
             closeException.printStackTrace();
          }

       }

       // Reached only after a complete copy. Image messages are compressed from the body's local
       // URL with the argument 150.
       if(this.message != null && this.message.getBodyType() == PTChatMessage.BodyType.IMAGE) {
          ImageUtils.compressImage(((PTImageMessageBody) this.message.getBody()).getLocalUrl(), 150);
       }

       if(this.updateStatus && this.message != null) {
          this.message.setStatus(PTMessage.MessageStatus.Delivered);
          PTChatManager.getInstance(TimeApplication.getInstance().getApplicationContext()).OnChatListChanged();
       }

       if(this.message != null) {
          ChatActivity.removePendingMessage(this.message.getMessageID());
       }

       // The wrapped callback sees success only after status and pending state have been updated.
       if(this.callback != null) {
          this.callback.onSuccess(request, result);
       }

    }

    public void retryDownload(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
       // Reissues the download with the stored key, path, message, flag and callback. The request
       // and exceptions passed in are not used.
       ChatActivity.downloadFile(this.context, this.objectKey, this.localPath, this.message, this.updateStatus, this.callback);
    }
}
