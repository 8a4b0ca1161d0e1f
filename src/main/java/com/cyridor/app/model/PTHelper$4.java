package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;
import com.cyridor.app.TimeApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a page of documents from getHelperByHelpServiceID into PTHelper items in the order
 * returned. Null entries are skipped.
 */
final class PTHelper$4 implements HubHandler<List<HubDocument>> {
    final PTHelper.GetCallback callback;

    PTHelper$4(
            PTHelper.GetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handle(HubResult<List<HubDocument>> res) {
        Log.d("PTHelper", "getHelperByHelpServiceID res.isSuccess=" + res.isSuccess());
        if (res.isSuccess()) {
            List<HubDocument> list = res.value();
            // A null or empty page reports null to the callback rather than an empty list.
            if (list != null && list.size() > 0) {
                Log.d("PTHelper", "getHelperByHelpServiceID list.size=" + list.size());
                List<PTHelper> items = new ArrayList<>();
                for (HubDocument doc : list) {
                    Log.d("PTHelper", "getHelperByHelpServiceID Doc: " + doc.toJson().toString());
                    if (doc != null) {
                        PTHelper one = new PTHelper();
                        one.parse(doc);
                        items.add(one);
                    }
                }
                if (callback != null) {
                    callback.onResult(items);
                    return;
                }
                return;
            }
            Log.d("PTHelper", "getMyService list = null");
            if (callback != null) {
                callback.onResult(null);
                return;
            }
            return;
        }
        Log.e("PTHelper", "getMyService Error", res.error());
        // The callback hears of the failure before the error goes to the application-wide handler.
        if (callback != null) {
            callback.onResult(null);
        }
        TimeApplication.handleHubException(res.error());
    }
}
