/*
 * Keeps one lazily created shared instance that caches second-level serve tags fetched through
 * PTServeTag.getSecondservename. refresh swaps in the whole list when the callback delivers a
 * non-null one; a null result keeps the previous list, and the list stays empty until the first
 * successful load.
 */
package com.cyridor.app.manager;

import android.util.Log;

import com.cyridor.app.model.PTServeTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PTTwoTagManager {
    private static PTTwoTagManager instance;
    private Map<String, PTServeTag> serveTagMap = new HashMap<>();
    ArrayList<PTServeTag> serveTags = new ArrayList<>();

    public static PTTwoTagManager getInstance() {
        if (instance == null) {
            synchronized (PTTwoTagManager.class) {
                if (instance == null) {
                    instance = new PTTwoTagManager();
                }
            }
        }
        return instance;
    }


    public void refresh() {
        PTServeTag.getSecondservename(new PTServeTag.GetCallback() {
            @Override
            public void onServeTags(ArrayList<PTServeTag> serveTagList) {
                if (serveTagList != null) {
                    Log.i("AddServetagActivity", "" + serveTagList);

                    // The delivered list replaces the field outright, so a list obtained earlier
                    // from getServeTags keeps the old data.
                    serveTags = serveTagList;
                }
            }

        });
    }

    public ArrayList<PTServeTag> getServeTags() {
        return serveTags;
    }
}
