package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.TimeApplication;

/**
 * On success the saved id and author are copied into the helper before the callback reports true,
 * so a later save updates this same document. On failure the callback gets false, then the error
 * is handled.
 */
class PTHelper$2 implements HubHandler<HubDocument> {
    final PTHelper helper;
    final PTHelper.SaveCallback callback;

    PTHelper$2(
            PTHelper helper,
            PTHelper.SaveCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void handle(HubResult<HubDocument> result) {
        Log.d("PTHelper", "saveInternal.isSuccess=" + result.isSuccess());
        if (result.isSuccess()) {
            HubDocument doc = result.value();
            helper.setId(doc.getId());
            helper.setUserID(doc.getAuthor());
            Log.d("PTHelper", "saveInternal: " + result.value());
            if (callback != null) {
                callback.onSaved(true);
            }
        } else {
            Log.d("PTHelper", "saveInternal.error=" + result.error());
            if (callback != null) {
                callback.onSaved(false);
            }
            TimeApplication.handleHubException(result.error());
        }
    }
}
