/* Stand-in for play-services-gcm's GoogleCloudMessaging, which no registry here serves: only the scope name the app asks a token for. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
