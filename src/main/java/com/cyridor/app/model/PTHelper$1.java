package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.TimeApplication;

/**
 * Handles the fetch done before an update. A missing document means a new document is saved; a
 * failed fetch saves nothing and the callback gets false.
 */
class PTHelper$1 implements HubHandler<HubDocument> {
    final PTHelper helper;
    final PTHelper.SaveCallback callback;

    PTHelper$1(
            PTHelper helper,
            PTHelper.SaveCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public void handle(HubResult<HubDocument> result) {
        if (result.isSuccess()) {
            HubDocument doc = result.value();
            if (doc != null) {
                Log.d("PTHelper", "save fetch" + doc);
                helper.saveInternal(doc, callback);
            } else {
                Log.d("PTHelper", "save fetch is null");
                helper.saveInternal(null, callback);
            }
        } else {
            Log.e("PTHelper", "save fetch Error", result.error());
            if (callback != null) {
                callback.onSaved(false);
            }
            TimeApplication.handleHubException(result.error());
        }
    }
}
