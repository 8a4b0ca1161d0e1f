/*
 * Turns the result of the "uid" query started by
 * PTIdentityAuthentication.getAuthenticationByUserName into one record for the caller's
 * GetCallback. Each non-null document in a non-empty list is parsed into a new
 * PTIdentityAuthentication, and the object at index 0 is passed on. An empty or null list, or a
 * failed request, yields null. The steps and log text match CurrentAuthHandler, so its messages
 * carry the getCurrentAuthentication label.
 */
package com.cyridor.app.model;

import android.util.Log;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubHandler;
import com.zenmeza.baas.android.HubResult;

import java.util.ArrayList;
import java.util.List;

final class UserAuthHandler implements HubHandler<List<HubDocument>> {
    /**
     * May be null, in which case the handler only logs.
     */
    final PTIdentityAuthentication.GetCallback callback;

    UserAuthHandler(PTIdentityAuthentication.GetCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handle(HubResult<List<HubDocument>> res) {
        Log.d("PTIdentityAuthentication", "getCurrentAuthentication res.isSuccess=" + res.isSuccess());
        if (res.isSuccess()) {
            List<HubDocument> list = res.value();
            // A null list and a list of size 0 both report null.
            if (list != null && list.size() > 0) {
                Log.d("PTIdentityAuthentication", "getCurrentAuthentication list.size=" + list.size());
                List<PTIdentityAuthentication> projects = new ArrayList<PTIdentityAuthentication>(list.size());
                for (HubDocument doc : list) {
                    if (doc != null) {
                        Log.d("PTIdentityAuthentication", "getCurrentAuthentication Doc: " + doc.toString());
                        Log.d("PTIdentityAuthentication", "getCurrentAuthentication Doc.JSON=" + doc.toJson().toString());
                        PTIdentityAuthentication project = new PTIdentityAuthentication();
                        // Only keys present in each document are copied, so fields it lacks stay
                        // null or 0 on the new object.
                        project.parse(doc);
                        projects.add(project);
                    }
                }

                // Only the first parsed match is passed on; later documents for the same name are
                // parsed and then discarded.
                if (callback != null)
                    callback.onAuthenticationResult(projects.get(0));
            } else {
                Log.d("PTIdentityAuthentication", "getCurrentAuthentication list = null");
                if (callback != null)
                    callback.onAuthenticationResult(null);
            }
        } else {
            // Failures are logged with the error and reported as null, the same as when nothing
            // matches.
            Log.e("PTIdentityAuthentication", "getCurrentAuthentication Error", res.error());
            if (callback != null)
                callback.onAuthenticationResult(null);
        }
    }
}
