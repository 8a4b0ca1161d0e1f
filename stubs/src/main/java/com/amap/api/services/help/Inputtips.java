// Stand-in for AMap search SDK's Inputtips (not served; needs AMap's servers): tips by prefix from the shipped place list.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    /** Places whose name starts with the keyword, then those holding it, then those whose street holds it. */
    public List<Tip> requestInputtips() {
        List<Tip> tips = new ArrayList<Tip>();
        String key = query.getKeyword() == null ? "" : query.getKeyword().trim();
        if (key.isEmpty()) return tips;
        String city = query.getCityLimit() ? query.getCity() : null;
        List<StandInPlaces.Place> found = new ArrayList<StandInPlaces.Place>();
        for (int pass = 0; pass < 3; pass++) {
            for (StandInPlaces.Place p : StandInPlaces.places()) {
                if (city != null && city.trim().length() > 0 && !StandInPlaces.inCity(p, city)) continue;
                boolean hit = pass == 0 ? p.name.startsWith(key) : pass == 1 ? p.name.contains(key) : p.address.contains(key);
                if (hit && !found.contains(p)) found.add(p);
            }
        }
        for (StandInPlaces.Place p : found) tips.add(new Tip(p));
        return tips;
    }

    /**
     * Tips are found on the calling thread and only the callback goes to the main looper, always
     * with 1000, the SDK's success code; the SDK searches in the background and can report error
     * codes.
     */
    public void requestInputtipsAsyn() {
        final List<Tip> tips = requestInputtips();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetInputtips(tips, 1000);
            }
        });
    }
}
