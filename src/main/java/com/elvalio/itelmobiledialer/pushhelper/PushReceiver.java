/*
 * Starts PushStickyService on every broadcast it receives, ignoring the intent's action and
 * extras.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {

    public PushReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PushStickyService.class));
    }
}
