package com.google.android.gms.internal.firebase_auth_api;

import timber.log.Timber;

/**
 * The app's tagged logger (the package name is left from the shrinker).
 */
public final class bf {

    public final String tag;

    public bf(String tag) {
        this.tag = tag;
    }

    public void info(String message) {
        Timber.tag(tag).i(message);
    }
}
