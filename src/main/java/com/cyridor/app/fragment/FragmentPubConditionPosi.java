/*
 * Shows the latitude and longitude held in FragmentMap's static fields. On confirm it broadcasts
 * them as a publish-by-position result and closes the host activity. The coordinates are read at
 * two separate moments, when the view is built and when the button is clicked.
 */
package com.cyridor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyridor.app.R;

/**
 * 发布到地图上的当前位置（FragmentMap 的位置）。
 */
public class FragmentPubConditionPosi extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The label shows both coordinates to five decimals, so 31.2304167 prints as 31.23042.
        // String.format uses the default locale, so the decimal separator can differ by device.
        View view = inflater.inflate(R.layout.fragment_condition_posi, container, false);
        ((TextView) view.findViewById(R.id.tv_condition_posi_latlng)).setText(
                String.format("%.5f, %.5f", FragmentMap.latitude, FragmentMap.longitude));
        Button confirmButton = (Button) view.findViewById(R.id.btn_posi_condition_queding);
        confirmButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // flag 1：按位置发布，显示在地图上
        String name = getString(R.string.condition_posi_name);
        Intent intent = new Intent();
        // A receiver must register for this exact action string. The extras are flag 1, the name
        // from resources, both coordinates as doubles, and showOnMap true.
        intent.setAction("PublishTaskPosiActivity_action_tag");
        intent.putExtra("flag", 1);
        intent.putExtra("name", name);
        intent.putExtra("latitude", FragmentMap.latitude);
        intent.putExtra("longitude", FragmentMap.longitude);
        intent.putExtra("showOnMap", true);
        getActivity().sendBroadcast(intent);
        // sendBroadcast returns before delivery, so the activity starts finishing before the
        // receiver has handled the intent.
        getActivity().finish();
    }
}
