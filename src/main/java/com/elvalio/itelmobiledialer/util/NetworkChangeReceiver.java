/*
 * Responds to any broadcast it receives by sending a "com.elvalio.itelmobiledialer.signal" intent
 * with TYPE_NETWORK_STATE_CHANGED set to true through SignalBus's broadcastManager, without
 * reading the incoming intent at all.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent broadcastIntent = new Intent("com.elvalio.itelmobiledialer.signal");
        broadcastIntent.putExtra("TYPE_NETWORK_STATE_CHANGED", true);
        com.google.android.gms.measurement.internal.SignalBus.broadcastManager.sendBroadcast(broadcastIntent);
    }



}
