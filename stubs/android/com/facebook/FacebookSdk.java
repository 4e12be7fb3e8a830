package com.facebook;

import android.content.Context;

/** Plain stand-in for the Facebook SDK (no Facebook login or Graph API here): nothing to set up. */
public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
