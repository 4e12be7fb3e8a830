/*
 * Fetches the Firebase and Huawei push tokens and stores them in Prefs. The Firebase token arrives
 * asynchronously through a completion listener and goes under the same GMS keys that the messaging
 * service's onNewToken writes. The HMS token is fetched on a separate thread using the app id from
 * the AGConnect config, then handed to sendTokenToServer, which writes the HMS keys.
 */
package com.elvalio.itelmobiledialer.service.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import app.prefs.Prefs;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

import timber.log.Timber;

public class FCMRegistrationIntentService extends IntentService {

    public static final int DEFAULT_VALUE = 0;

    public FCMRegistrationIntentService() {
        super("PUSHListener");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        // Firebase errors are caught here so that the HMS lookup below still runs, for example
        // when Firebase cannot initialize on the device.
        try {
            FirebaseApp.initializeApp(this);
            // Fetch the FCM token; it is stored as onNewToken stores it
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // A failed task leaves the previously stored GMS token untouched.
                if (task.isSuccessful()) {
                    Prefs.putString("gcm_registration_id_fcm", task.getResult());
                    Prefs.putString("gcm_registration_type", "GMS");
                }
            });
        } catch (Exception e) {
            Timber.tag("PUSHListener").e(e, "Failed to complete token refresh");
        }
        // onHandleIntent returns without waiting for this thread; an empty token or any exception
        // leaves the HMS keys unchanged.
        new Thread() {
            @Override
            public final void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(FCMRegistrationIntentService.this).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(FCMRegistrationIntentService.this).getToken(appId, "HCM");

                    Timber.tag("PUSHListener").i("HMS Registration Token received");
                    if (!TextUtils.isEmpty(token)) {
                        sendTokenToServer(token);
                    }
                } catch (Exception e) {
                    Timber.tag("PUSHListener").e(e, "get token failed, ");
                }
            }
        }.start();
    }

    /**
     * Only writes Prefs and sends nothing itself; the write is skipped when the token matches the
     * stored one.
     */
    private void sendTokenToServer(String token) {
        if (token != null && !token.equals(Prefs.getString("hms_registration_id", ""))) {
            Prefs.putString("hms_registration_id", token);
            Prefs.putString("hms_registration_type", "HMS");
        }
    }
}
