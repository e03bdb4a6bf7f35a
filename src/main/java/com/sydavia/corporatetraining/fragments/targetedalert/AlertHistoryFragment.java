/*
 * Lists the push messages that AlertListenerService appended as a JSON array under PREF_HISTORY,
 * in reverse order so the latest one is on top. It does this in onActivityCreated, when the list
 * view already exists.
 */
package com.sydavia.corporatetraining.fragments.targetedalert;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.sydavia.corporatetraining.gcm.AlertListenerService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

// The push alerts this device received, newest first.
public class AlertHistoryFragment extends ListFragment {
    public static final String TAG = "AlertHistoryFragment";

    public static AlertHistoryFragment newInstance() {
        return new AlertHistoryFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setBackgroundColor(Color.WHITE);
        ArrayList<String> alerts = new ArrayList<>();
        try {
            // The "[]" default gives an empty list before any alert has arrived.
            JSONArray history = new JSONArray(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(AlertListenerService.PREF_HISTORY, "[]"));
            // A stored value of ["a","b","c"] is shown as c, b, a.
            for (int i = history.length() - 1; i >= 0; i--) {
                alerts.add(history.getString(i));
            }
        } catch (JSONException ex) {
            Log.w(TAG, ex);
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, alerts));
    }
}
