/*
 * Completes a PTFriendBonus save. On success it stores the saved document's id on the bonus, so
 * later saves fetch and overwrite that document instead of creating another, and reports true. On
 * failure it reports false, then passes the error to the application's hub error handler.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.TimeApplication;

class SaveResultHandler implements HubHandler<HubDocument> {
    final PTFriendBonus.SaveCallback callback;
    final PTFriendBonus bonus;

    SaveResultHandler(PTFriendBonus bonus, PTFriendBonus.SaveCallback callback) {
        this.bonus = bonus;
        this.callback = callback;
    }

    @Override
    public void handle(HubResult<HubDocument> res) {
        Log.d("PTFriendBonus", "saveInternal.isSuccess=" + res.isSuccess());
        if (res.isSuccess()) {
            HubDocument doc = res.value();
            bonus.setId(doc.getId());
            Log.d("PTFriendBonus", "saveInternal: " + res.value().toJson());
            // The id is set before the callback runs, so callers already see it.
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            Log.d("PTFriendBonus", "saveInternal.error=" + res.error());
            if (callback != null) {
                callback.onResult(false);
            }
            TimeApplication.handleHubException(res.error());
        }
    }
}
