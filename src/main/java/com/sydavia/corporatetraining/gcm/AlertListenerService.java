/*
 * For each incoming push, appends the "message" text to a JSON array under PREF_HISTORY, sets
 * "pendingNotification", and posts notification id 0. Because the id is fixed, a new alert
 * replaces the one already shown instead of adding another. Tapping the notification opens
 * MainActivity with the message and the broadcastId extras.
 */
package com.sydavia.corporatetraining.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.sydavia.corporatetraining.MainActivity;
import com.sydavia.corporatetraining.R;

import org.json.JSONArray;
import org.json.JSONException;

// Receives a push alert: keeps it for the alert history and posts notification 0, which opens MainActivity.
public class AlertListenerService extends GcmListenerService {
    /**
     * This key is also read by AlertHistoryFragment, and its value is a JSON array string.
     */
    public static final String PREF_HISTORY = "alert_history";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        JSONArray history;
        try {
            // A stored value that is not valid JSON is dropped, and the history starts again from
            // empty.
            history = new JSONArray(sp.getString(PREF_HISTORY, "[]"));
        } catch (JSONException ex) {
            history = new JSONArray();
        }
        // New messages go at the end, so ["a"] becomes ["a","b"], and the history fragment
        // reverses this order for display.
        history.put(message);
        // Both the history and the flag are written in one commit.
        sp.edit().putString(PREF_HISTORY, history.toString()).putBoolean("pendingNotification", true).commit();

        // With SINGLE_TOP, a MainActivity already on top receives this intent through onNewIntent
        // instead of a new instance being started.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("gcm_message", message).putExtra("broadcastId", data.getString("broadcastId"));
        // The request code is always 0 and FLAG_UPDATE_CURRENT is set, so the same PendingIntent
        // is reused and its extras are replaced by the latest message. AutoCancel removes the
        // notification when it is tapped.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.about01)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, notification.build());
    }
}
