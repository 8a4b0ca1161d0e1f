/*
 * Single-page fragment that shows one text value from its arguments.
 */
package com.cyridor.app.fragment.inputoptionsfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyridor.app.R;

public class FragmentOnePage extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_emoji_onepage, null);
        TextView tv = (TextView) view.findViewById(R.id.tv);
        // Reads the "Interge" string from the argument bundle cached in BaseFragment.onCreate, so
        // the fragment must be given a bundle.
        tv.setText(arguments.getString("Interge"));
        return view;
    }


}
