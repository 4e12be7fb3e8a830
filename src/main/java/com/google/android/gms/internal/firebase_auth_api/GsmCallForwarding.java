package com.google.android.gms.internal.firebase_auth_api;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.json.JSONObject;

import java.util.HashMap;

import api.ApiCallback;
import network.RequestManager;

/**
 * The app's GSM call-forwarding switch (the package name is left from the shrinker): asks the HTTP
 * API to turn forwarding of the user's GSM number on or off.
 */
public final class GsmCallForwarding {

    private static String errorCode(String response) {
        try {
            return new JSONObject(response).optString("errorCode");
        } catch (Exception e) {
            return null;
        }
    }

    /** The reply's errorCode 0 is success; any other reply or failure reaches onFailure. */
    public static void setEnabled(boolean enable, ApiCallback listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("requesttype", enable ? "1" : "0");
        RequestManager.getInstance().sendRequest(DialerService.baseUrl + "/api/gsmCallForwardingAPI.jsp", params, new HashMap<>(), new ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if ("0".equals(errorCode(response))) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(response);
                }
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure(response);
            }
        });
    }
}
