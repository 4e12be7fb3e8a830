package com.elvalio.itelmobiledialer.util;

import lifecycle.BinderConfig;

/**
 * Pairs a screen with its binder settings.
 */
public final class ActivityBinder<T> {

    public final T activity;
    public final BinderConfig config;

    public ActivityBinder(T activity, BinderConfig config) {
        this.activity = activity;
        this.config = config;
    }
}
