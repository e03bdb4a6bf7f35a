/*
 * On the IntentService worker thread, gets the push token for the sender id and stores it in
 * Config.gcm_token and in the default preferences under pref_gcm_token, where
 * TargetedAlertFragment reads it. It then POSTs the "appId" extra, the token and the device type
 * "android" to the register endpoint. Any exception in these steps is logged and the request is
 * not retried. onData only logs the reply.
 */
package com.sydavia.corporatetraining.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.sydavia.corporatetraining.Config;
import com.sydavia.corporatetraining.R;
import com.sydavia.corporatetraining.WebService;

import org.apache.http.message.BasicNameValuePair;

// Gets this device's push token, keeps it and registers it with the web service for the application.
public class RegistrationIntentService extends IntentService implements WebService.Listener {
    private static final String TAG = "RegIntentService";

    /**
     * The system creates an IntentService through a no-argument constructor, and TAG becomes the
     * name of its worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // This call may block, which is acceptable here because onHandleIntent runs off the
            // main thread.
            String token = InstanceID.getInstance(this)
                .getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Config.gcm_token = token;
            // The token is saved before the request is sent, so it stays stored even if
            // registration with the web service fails.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.pref_gcm_token), token).commit();

            WebService register = new WebService(this, getString(R.string.sydavia_register_device), this, WebService.HttpMethod.POST, WebService.RequestCode.GCM_Register);
            // applicationId comes from the "appId" extra of the starting intent and is null when
            // that extra is missing.
            register.execute(new BasicNameValuePair("applicationId", intent.getStringExtra("appId")),
                new BasicNameValuePair("deviceId", token), new BasicNameValuePair("deviceType", "android"));
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    @Override
    public void onData(String result, WebService.RequestCode requestCode) {
        Log.v(TAG, "Registered with the web service: " + result);
    }
}
