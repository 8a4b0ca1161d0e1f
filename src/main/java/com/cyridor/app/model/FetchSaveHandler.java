/*
 * Bridges the fetch step of a PTFriendBonus save to its write step: whatever the fetch returns, it
 * calls saveInternal, passing the fetched document to be overwritten, or null so that a new one is
 * created.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.TimeApplication;

class FetchSaveHandler implements HubHandler<HubDocument> {
    FetchSaveHandler(PTFriendBonus bonus, PTFriendBonus.SaveCallback callback) {
        this.bonus = bonus;
        this.callback = callback;
    }

    @Override
    public void handle(HubResult<HubDocument> res) {
        if (res.isSuccess()) {
            HubDocument existing = res.value();
            if (existing != null) {
                Log.d("PTFriendBonus", "save fetch" + existing);
                bonus.saveInternal(existing, callback);
            } else {
                Log.d("PTFriendBonus", "save fetch is null");
                bonus.saveInternal(null, callback);
            }
        } else {
            // A failed fetch still saves into a new document before the error goes to the
            // application's hub error handler.
            Log.e("PTFriendBonus", "save fetch Error", res.error());
            bonus.saveInternal(null, callback);
            TimeApplication.handleHubException(res.error());
        }
    }

    final PTFriendBonus bonus;
    final PTFriendBonus.SaveCallback callback;
}
