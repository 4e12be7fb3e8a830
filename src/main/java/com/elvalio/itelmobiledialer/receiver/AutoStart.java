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
            autostart = Boolean.valueOf(context.getSharedPreferences("MobileDialer", 0).getBoolean("autostart", false));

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
            launchIntent.addFlags(268435456);
            context.startActivity(launchIntent);
        }
    }
}
