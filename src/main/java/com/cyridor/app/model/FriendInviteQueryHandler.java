/*
 * Handles the result of the query for bonus documents whose uid matches the signed-in user. Each
 * non-null document is parsed into a PTFriendBonus, and only the first of them is handed to the
 * callback. A null, empty or failed result gives the callback null. A failure is also reported to
 * the application's hub error handler.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.TimeApplication;

import java.util.ArrayList;
import java.util.List;

final class FriendInviteQueryHandler implements HubHandler<List<HubDocument>> {
    /**
     * May be null; each branch below checks it before use.
     */
    final PTFriendBonus.GetCallback callback;

    FriendInviteQueryHandler(PTFriendBonus.GetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handle(HubResult<List<HubDocument>> res) {
        Log.d("PTFriendBonus", "getCurrentFriendInvite res.isSuccess=" + res.isSuccess());
        if (res.isSuccess()) {
            List<HubDocument> list = res.value();
            if (list != null && list.size() > 0) {
                Log.d("PTFriendBonus", "getCurrentFriendInvite list.size=" + list.size());
                List<PTFriendBonus> bonusList = new ArrayList<PTFriendBonus>();
                // Null entries are skipped, so bonusList holds the non-null documents in query
                // order, and the callback receives the first of them.
                for (HubDocument doc : list) {
                    if (doc != null) {
                        Log.d("PTFriendBonus", "getCurrentFriendInvite Doc: " + doc.toString());
                        Log.d("PTFriendBonus", "getCurrentFriendInvite Doc.JSON=" + doc.toJson().toString());
                        PTFriendBonus bonusInfo = new PTFriendBonus();
                        bonusInfo.parse(doc);
                        bonusList.add(bonusInfo);
                    }
                }
                if (callback != null) {
                    callback.onResult(bonusList.get(0));
                }
            } else {
                Log.d("PTFriendBonus", "getCurrentFriendInvite list = null");
                if (callback != null) {
                    callback.onResult(null);
                }
            }

        } else {
            Log.e("PTFriendBonus", "getCurrentFriendInvite Error", res.error());
            if (callback != null) {
                callback.onResult(null);
            }
            // The callback is answered before the error is reported.
            TimeApplication.handleHubException(res.error());
        }
    }
}
