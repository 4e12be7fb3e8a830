package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

/** Plain stand-in for the Facebook Graph API: requests are never sent, so callbacks never run. */
public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest();
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
    }
}
