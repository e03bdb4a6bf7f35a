/*
 * Builds one white, centred text view showing "lat,lon" from the fragment arguments, and a tap on
 * it sends a geo: view intent. Create it through newInstance so that getArguments() is set when
 * onCreateView runs.
 */
package com.sydavia.corporatetraining.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The place of the "directions" module; a tap asks the device's maps app for directions to it.
public class MapFragment extends Fragment {
    public static final String TAG = "MapFragment";

    /**
     * Latitude and longitude are stored as plain strings and never parsed, so whatever text is
     * passed here is what appears and what goes into the URI.
     */
    public static MapFragment newInstance(String lat, String lon) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString("lat", lat);
        args.putString("lon", lon);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With lat "48.85" and lon "2.35", place becomes "48.85,2.35".
        final String place = getArguments().getString("lat") + "," + getArguments().getString("lon");
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.setText(place);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URI uses place both as the centre and as the query, for example
                // "geo:48.85,2.35?q=48.85,2.35".
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place + "?q=" + place)));
            }
        });
        return view;
    }
}
