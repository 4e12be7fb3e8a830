/*
 * Keeps a push service coming back. Creating it starts ReveFirebaseMessagingService, and each
 * start or destroy schedules a 15-minute restart alarm. That alarm is throttled by
 * "key_alarm_time" in the "MobileDialer" preferences. Removing the task sets a flag and a
 * 30-second restart alarm. Both alarms use request code 1001 with the same intent, so a newer set
 * replaces a pending one.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.elvalio.itelmobiledialer.service.firebase.ReveFirebaseMessagingService;

import timber.log.Timber;

public class PushStickyService extends Service {

    public PushStickyService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        startService(new Intent(this, ReveFirebaseMessagingService.class));
        Timber.e(" on create  called");
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service returning null here cannot be bound and is used only through start requests.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        scheduleAlarm();

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }


    @Override
    public void onDestroy() {

        Timber.e(" on destroy command  called");

        scheduleAlarm();

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        Timber.e(" on task removed  called");

        // commit writes synchronously, so the flag is stored before the process may be taken down.
        getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putInt("key_protected_apps_flag", 100).commit();

        PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1001, new Intent(getApplicationContext(), PushStickyService.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        // 30000 ms is 30 seconds on the elapsed clock, which counts deep sleep, and the wakeup
        // type wakes the device to fire it.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, restartServicePI);

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Timber.e(" on trim memory  called");

    }


    public void scheduleAlarm() {

        // The wall clock is used for the throttle check, while the alarm itself uses elapsed
        // realtime.
        long time = System.currentTimeMillis();

        // With no stored time the default equals now, so the first call always schedules. If the
        // stored time is T+900000, a call at T+600000 takes the else branch.
        if (time >= getSharedPreferences("MobileDialer", MODE_PRIVATE).getLong("key_alarm_time", time)) {

            // Let the AlarmManager start this service again.
            PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1001, new Intent(getApplicationContext(), PushStickyService.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);

            // 1000 * 15 * 60 is 900000 ms, or 15 minutes, which fits in an int.
            alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 1000 * 15 * 60, restartServicePI);

            // the time the alarm is due: until then a new start does not schedule another
            getSharedPreferences("MobileDialer", MODE_PRIVATE).edit()
                    .putLong("key_alarm_time", time + 1000 * 15 * 60).apply();

        } else {
            Timber.e(" time not expired yet");
        }

    }
}
