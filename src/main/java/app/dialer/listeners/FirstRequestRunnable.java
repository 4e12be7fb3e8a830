package app.dialer.listeners;

import android.content.Context;
import android.content.Intent;

import broadcast.LocalBroadcaster;

/**
 * Sends the main IM history request once per install, as DashboardActivity.scheduleFirstRequest
 * does. The flag is committed before the broadcast.
 */
public final class FirstRequestRunnable implements Runnable {
    public final Context activity;

    public FirstRequestRunnable(Context activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putBoolean("first_request_made", true).commit();
        Intent intent = new Intent("SEND_IM_MAIN_HISTORY_REQUEST_ACTION");
        intent.putExtra("MAIN_HISTORY_END_TIME", "-1");
        LocalBroadcaster.getInstance(activity).sendBroadcast(intent);
    }
}
