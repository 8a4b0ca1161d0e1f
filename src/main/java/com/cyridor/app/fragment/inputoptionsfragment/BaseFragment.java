/*
 * Base fragment that caches its argument bundle in onCreate, plus a helper that builds a fragment
 * class reflectively and attaches a bundle to it.
 */
package com.cyridor.app.fragment.inputoptionsfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{
    protected Bundle arguments;

    /**
     * newInstance needs the class to have an accessible no-argument constructor.
     */
    public static <T extends Fragment> T createFragment(Class clazz, Bundle bundle) {
        Fragment fragment = null;
        try {
            fragment = (Fragment) clazz.newInstance();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        fragment.setArguments(bundle);
        return (T) fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses read arguments from onCreateView onward, which runs after onCreate.
        arguments = getArguments();
    }

}
