package com.elvalio.itelmobiledialer.service.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import app.prefs.Prefs;

import component.MessageComponent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

import f5.g_2;
import f5.h_2;

import auth.a_2;

import n6.c_2;

import o7.s_2;

import timber.log.Timber;

/**
 * Registers push tokens for both Firebase and HMS each time it handles an intent. A failure in the
 * Firebase part is only logged and does not stop the HMS attempt.
 */
public class FCMRegistrationIntentService extends IntentService {

    public static final int DEFAULT_VALUE = 0;

    public FCMRegistrationIntentService() {
        super("PUSHListener");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            MessageComponent.initialize(this);
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            // Fetch the FCM token, through the instance-id provider when one is present
            a_2 instanceIdInternal = messaging.b;
            g_2 tokenTask;
            if (instanceIdInternal != null) {
                tokenTask = instanceIdInternal.a();
            } else {
                h_2 taskSource = new h_2<>();
                messaging.h.execute(new s_2(messaging, taskSource));
                tokenTask = taskSource.a;
            }
            tokenTask.b(new c_2(this));
        } catch (Exception e) {
            Timber.tag("PUSHListener").e(e, "Failed to complete token refresh");
        }
        // The HMS lookup runs on its own thread, so onHandleIntent can return before the HMS token
        // arrives.
        new Thread() {
            @Override
            public final void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(FCMRegistrationIntentService.this).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(FCMRegistrationIntentService.this).getToken(appId, "HCM");

                    Timber.tag("PUSHListener").i("HMS Registration Token received");
                    // A null or empty HMS token is never stored.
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
     * Only writes preferences: the token is saved, with type "HMS", when it is non-null and
     * differs from the stored one.
     */
    private void sendTokenToServer(String token) {
        if (token != null && !token.equals(Prefs.getString("hms_registration_id", ""))) {
            Prefs.putString2("hms_registration_id", token);
            Prefs.putString2("hms_registration_type", "HMS");
        }
    }
}
