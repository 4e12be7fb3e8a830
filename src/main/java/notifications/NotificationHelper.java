/*
 * Shows and clears the missed-call notification. The count lives in the KEY_MISSED_CALL_COUNT
 * preference. notifyMissedCall only displays it, for example the text "3", while clearMissedCount
 * sets it to 0 and cancels the notification by the same fixed id.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.AppConfig;

import app.prefs.Prefs;

/**
 * The missed-call notification.
 */
public final class NotificationHelper {

    /**
     * One fixed id, so each new notification replaces the one shown before rather than adding
     * another.
     */
    private static final int MISSED_CALL_NOTIFICATION_ID = 10006;

    /** Shows the count kept in KEY_MISSED_CALL_COUNT; a tap opens the app. */
    public static void notifyMissedCall() {
        Context context = AppConfig.getInstance().context;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8 (API 26) on; creating one that already exists
        // does not fail, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("missed_call", context.getString(R.string.missedAudioCall), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_IMMUTABLE keeps the launch intent from being changed by whoever sends it; Android
        // 12 and later require a mutability flag here.
        PendingIntent open = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(MISSED_CALL_NOTIFICATION_ID, new NotificationCompat.Builder(context, "missed_call")
                .setSmallIcon(R.drawable.missed_babilon)
                .setContentTitle(context.getString(R.string.missedAudioCall))
                .setContentText(String.valueOf(Prefs.getInt("KEY_MISSED_CALL_COUNT", 0)))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }

    public static int getBadgeCount() {
        return Prefs.getInt("KEY_MISSED_CALL_COUNT", 0);
    }

    /** Resets the missed-call count and removes its notification. */
    public static void clearMissedCount() {
        Prefs.putInt("KEY_MISSED_CALL_COUNT", 0);
        Context context = AppConfig.getInstance().context;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MISSED_CALL_NOTIFICATION_ID);
    }
}
