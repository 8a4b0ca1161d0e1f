/*
 * Continues PTIdentityAuthentication.save after the stored document has been fetched by id. On
 * success, the fetched document goes to saveInternal, which fills and saves it. A null document
 * there makes saveInternal start a new one. On failure, nothing is saved and the callback gets
 * false.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;

class SaveFetchHandler implements HubHandler<HubDocument> {
    final PTIdentityAuthentication authentication;
    final PTIdentityAuthentication.SaveCallback callback;

    SaveFetchHandler(PTIdentityAuthentication authentication, PTIdentityAuthentication.SaveCallback callback) {
        this.authentication = authentication;
        this.callback = callback;
    }

    @Override
    public void handle(HubResult<HubDocument> result) {
        if (result.isSuccess()) {
            HubDocument doc = result.value();
            if (doc != null) {
                Log.d("PTIdentityAuthentication", "save fetch" + doc);
            } else {
                Log.d("PTIdentityAuthentication", "save fetch is null");
            }
            // Runs even when doc is null, so a missing stored document leads to a fresh document
            // being created.
            authentication.saveInternal(doc, callback);
        } else {
            Log.e("PTIdentityAuthentication", "save fetch Error", result.error());
            if (callback != null) {
                callback.onSaveResult(false);
            }
        }
    }
}
