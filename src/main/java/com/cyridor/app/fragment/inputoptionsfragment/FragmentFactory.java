/*
 * Lazily created singleton that builds emoji fragments, passing the emotion map type in the bundle
 * under EMOTION_MAP_TYPE_KEY.
 */
package com.cyridor.app.fragment.inputoptionsfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class FragmentFactory {

    public static final String EMOTION_MAP_TYPE_KEY= "EMOTION_MAP_TYPE";

    private static FragmentFactory instance;

    private FragmentFactory() {
    }

    public static FragmentFactory getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // creating two instances.
            synchronized (FragmentFactory.class) {
                if (instance == null) {
                    instance = new FragmentFactory();
                }
            }
        }
        return instance;
    }




    public Fragment createEmotionFragment(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt(EMOTION_MAP_TYPE_KEY, type);
        return BaseFragment.createFragment(EmotiomComplateFragment.class, bundle);
    }

}
