/*
 * Turns the filter values stored on the fragment into a JSON query and starts a filtered fetch of
 * user documents, passing results to FetchUsersHandler. Only messages with arg1 set to 1, as
 * FilterReceiver sends, trigger a query.
 */
package com.cyridor.app.fragment;

import android.os.Handler;
import android.os.Message;

import com.zenmeza.baas.android.HubDocument;
import com.zenmeza.baas.android.HubQuery;
import com.zenmeza.baas.android.json.JsonArray;
import com.zenmeza.baas.android.json.JsonObject;

class FilterMessageHandler extends Handler {
    final FragmentPubConditionNearBy fragment;

    FilterMessageHandler(FragmentPubConditionNearBy fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 1) {
            JsonObject queryObject = new JsonObject();
            queryObject.put("lng", FragmentMap.longitude);
            queryObject.put("lat", FragmentMap.latitude);
            // A gender of 2 adds no gender key to the query; any other value, including the 0 a
            // missing extra yields, is sent.
            if (fragment.gender != 2) {
                queryObject.put("gender", fragment.gender);
            }

            Integer minAgeValue = parseAge(fragment.minAge);
            if (minAgeValue != null) {
                queryObject.put("minAge", minAgeValue.intValue());
            }

            Integer maxAgeValue = parseAge(fragment.maxAge);
            if (maxAgeValue != null) {
                queryObject.put("maxAge", maxAgeValue.intValue());
            }

            // Major and pro are always sent, as empty arrays when the fragment lists are null or
            // empty.
            JsonArray majorValue = new JsonArray();
            if (fragment.majors != null && fragment.majors.size() > 0) {
                for (int i = 0; i < fragment.majors.size(); i++) {
                    majorValue.add(fragment.majors.get(i));
                }

            }
            queryObject.put("major", majorValue);
            JsonArray profssionValue = new JsonArray();
            if (fragment.professions != null && fragment.professions.size() > 0) {
                for (int i = 0; i < fragment.professions.size(); i++) {
                    profssionValue.add(fragment.professions.get(i));
                }
            }
            queryObject.put("pro", profssionValue);

            HubDocument.fetchAll("user", HubQuery.builder().where(queryObject.toString()).criteria(),
                    new FetchUsersHandler(this));
        }
    }

    /**
     * Returns null for null, empty or non-numeric text so the caller omits that bound; e.g. "25"
     * gives 25, "2x" gives null.
     */
    private static Integer parseAge(String value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
