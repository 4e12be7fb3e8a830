package com.google.android.gms.internal.firebase_auth_api;

import com.elvalio.itelmobiledialer.util.AppConfig;

/**
 * The app's string lookup (the package name is left from the shrinker).
 */
public final class AppStrings {
    public static String getString(int resId) {
        return AppConfig.getInstance().context.getString(resId);
    }
}
