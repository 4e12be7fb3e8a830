/*
 * Starts the app's splash screen when a broadcast arrives, but only if the boolean "autostart"
 * preference in the private "MobileDialer" preferences is true.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

public class AutoStart extends BroadcastReceiver
{

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        Boolean autostart;
        try
        {
            // A value of another type stored under "autostart" makes getBoolean throw
            // ClassCastException, which is treated as false.
            autostart = Boolean.valueOf(context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("autostart", false));

        }
        catch(ClassCastException ex)
        {
            autostart = false;
        }
        if (autostart)
        {
            Intent launchIntent = new Intent(context, SplashScreenActivity.class);
            launchIntent.setAction("android.intent.action.MAIN");
            launchIntent.addCategory("android.intent.category.LAUNCHER");
            // A receiver context is not an activity, so the launch needs FLAG_ACTIVITY_NEW_TASK.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
