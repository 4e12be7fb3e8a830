package com.google.android.gms.measurement.internal;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's signal bus (the package name is left from the shrinker): signals go out as local
 * broadcasts on "com.elvalio.itelmobiledialer.signal" with the signal's name as a true extra.
 */
public final class SignalBus {

    /** Set by BaseApplication when the process starts. */
    public static LocalBroadcastManager broadcastManager;

    public static void send(String signal) {
        broadcastManager.sendBroadcast(new Intent("com.elvalio.itelmobiledialer.signal").putExtra(signal, true));
    }
}
