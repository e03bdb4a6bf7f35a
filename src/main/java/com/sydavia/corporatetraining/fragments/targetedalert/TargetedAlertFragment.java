/*
 * Shows the category names from the arguments as multiple-choice rows and checks those found in
 * the stored set under PREF_TARGETS. Each tap rebuilds the whole checked set, stores it, and POSTs
 * the application id, the push token stored under pref_gcm_token and the comma-joined categories
 * to the alert-settings endpoint. onData only logs the reply. The token is an empty string when
 * none is stored.
 */
package com.sydavia.corporatetraining.fragments.targetedalert;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sydavia.corporatetraining.R;
import com.sydavia.corporatetraining.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;

// The alert categories of the config: the user's choice is kept and sent to the web service with this device's push token.
public class TargetedAlertFragment extends ListFragment implements WebService.Listener {
    public static final String TAG = "TargetedAlertFragment";
    /**
     * Holds category names rather than row positions, so the choices are matched by name each time
     * the list is built.
     */
    private static final String PREF_TARGETS = "targets";

    public static TargetedAlertFragment newInstance(String appId, ArrayList<String> targets) {
        TargetedAlertFragment fragment = new TargetedAlertFragment();
        Bundle args = new Bundle();
        args.putString("appId", appId);
        args.putStringArrayList("targets", targets);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must be the list that newInstance put in the arguments, because the loop below
        // calls targets.size().
        ArrayList<String> targets = getArguments().getStringArrayList("targets");
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, targets));
        ListView list = getListView();
        list.setBackgroundColor(Color.WHITE);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // On first open the empty default leaves every row unchecked. Stored names that are no
        // longer in targets are ignored.
        Set<String> chosen = prefs().getStringSet(PREF_TARGETS, Collections.<String>emptySet());
        for (int i = 0; i < targets.size(); i++) {
            list.setItemChecked(i, chosen.contains(targets.get(i)));
        }
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {
        ArrayList<String> chosen = new ArrayList<>();
        // In CHOICE_MODE_MULTIPLE the ListView toggles the tapped row before calling this method,
        // so these positions already show the new state.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        // Every row is tested in order. With targets [A, B, C] and A and C checked, chosen is [A,
        // C].
        for (int i = 0; i < list.getCount(); i++) {
            if (checked.get(i)) chosen.add((String) list.getItemAtPosition(i));
        }
        // The new set replaces the stored one completely, so a row that was unchecked drops out.
        prefs().edit().putStringSet(PREF_TARGETS, new HashSet<>(chosen)).commit();

        WebService update = new WebService(getActivity(), getString(R.string.sydavia_update_alert_settings), this, WebService.HttpMethod.POST, WebService.RequestCode.UpdateAlertSettings);
        // For [A, C] the categories value is "A,C", and it is an empty string when nothing is
        // checked. Each tap sends a separate request.
        update.execute(new BasicNameValuePair("applicationId", getArguments().getString("appId")),
            new BasicNameValuePair("deviceId", prefs().getString(getString(R.string.pref_gcm_token), "")),
            new BasicNameValuePair("categories", TextUtils.join(",", chosen)));
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        Log.v(TAG, "Alert settings sent: " + result);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
}
