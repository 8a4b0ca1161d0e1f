/*
 * Caches the current user's time services in memory, both as a list and as a map keyed by tag id,
 * filled from PTTimeService.getMyService. refresh empties both structures at once and refills them
 * only when the callback arrives, so readers see nothing until that load finishes. getTimeServices
 * hands out the live list itself.
 */
package com.cyridor.app.manager;

import android.util.Log;

import com.cyridor.app.model.PTTimeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PTServerTagManager {
    public static PTServerTagManager instance;
    ArrayList<PTTimeService> timeServices = new ArrayList<>();
    Map<String, PTTimeService> timeServiceMap = new HashMap<>();

    public static PTServerTagManager getInstance() {
        // The null check is repeated inside the lock so that two threads arriving together on
        // first use create only one instance.
        if (instance == null) {
            synchronized (PTServerTagManager.class) {
                if (instance == null) {
                    instance = new PTServerTagManager();
                }
            }
        }
        return instance;
    }


    public void refresh() {
        // Both the list and the map are cleared. Until the callback runs, getTimeServices returns
        // an empty list and getTimeService returns null.
        timeServices.clear();
        timeServiceMap.clear();
        PTTimeService.getMyService(true, new PTTimeService.GetCallback() {
            @Override
            public void onServicesLoaded(List<PTTimeService> listTimeService) {
                Log.i("bbb", "listTimeService    " + listTimeService);
                if (listTimeService != null) {
                    for (int i = 0; i < listTimeService.size(); i++) {
                        // A repeated tag id overwrites its map entry but is still appended to the
                        // list, so the list can hold more services than the map.
                        timeServiceMap.put(listTimeService.get(i).getTagId(), listTimeService.get(i));
                        timeServices.add(listTimeService.get(i));
                    }
                }
            }

        });
    }

    public PTTimeService getTimeService(String tagId) {
        return timeServiceMap.containsKey(tagId) ? timeServiceMap.get(tagId) : null;
    }

    public ArrayList<PTTimeService> getTimeServices() {
        return timeServices;
    }
}
