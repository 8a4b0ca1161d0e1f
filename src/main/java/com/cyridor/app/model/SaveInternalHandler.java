/*
 * Finishes a save started by PTIdentityAuthentication.saveInternal. On success, it copies the id
 * of the saved document back into the record and reports true. On failure, it logs the error and
 * reports false, and the record's id is left untouched. The callback may be null, in which case
 * only the log entries remain.
 */
package com.cyridor.app.model;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;

class SaveInternalHandler implements HubHandler<HubDocument> {
    final PTIdentityAuthentication authentication;
    final PTIdentityAuthentication.SaveCallback callback;

    SaveInternalHandler(PTIdentityAuthentication authentication, PTIdentityAuthentication.SaveCallback callback) {
        this.authentication = authentication;
        this.callback = callback;
    }

    @Override
    @SuppressLint("LongLogTag")
    public void handle(HubResult<HubDocument> saveResult) {
        Log.d("PTIdentityAuthentication", "saveInternal.isSuccess=" + saveResult.isSuccess());
        if (saveResult.isSuccess()) {
            HubDocument doc = saveResult.value();
            // Storing the id means a later save on the same object takes the fetch-and-update path
            // instead of creating another document.
            authentication.setId(doc.getId());
            // Logs the saved document's JSON as returned by the save, including any fields the
            // stored document already held.
            Log.d("PTIdentityAuthentication", "saveInternal: " + saveResult.value().toJson());
            if (callback != null)
                callback.onSaveResult(true);
        } else {
            Log.d("PTIdentityAuthentication", "saveInternal.error=" + saveResult.error());
            if (callback != null)
                callback.onSaveResult(false);
        }
    }

}
