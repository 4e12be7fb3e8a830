package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.elvalio.itelmobiledialer.account.AccountPreferences;

import app.prefs.Prefs;
import timber.log.Timber;

/**
 * The ringtone used when the user has picked none, and the ringing of an incoming call.
 */
public final class DefaultRingtone {
    /** True while an incoming call rings; the received audio is not played meanwhile. */
    public static volatile boolean active;

    private static MediaPlayer player;
    private static Vibrator vibrator;

    public static String getDefaultRingtoneUri() {
        return Settings.System.DEFAULT_RINGTONE_URI.toString();
    }

    /**
     * Rings for a call from number: the caller's ringtone (else the user's) and vibration, as the
     * caller's notification settings say; nothing while contact details has the caller muted.
     */
    public static synchronized void ring(Context context, String number) {
        if (Prefs.getLong(number + "RING_MUTE_STATUS") > System.currentTimeMillis()) return;
        active = true;
        long[] pattern = ChatLogManager.VIBRATION_PATTERNS[Prefs.getInt(number + "VIBRATION_IN_CALL", 1)];
        if (pattern != null) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, 0);
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(context, Uri.parse(AccountPreferences.getString(number + "RINGTONE_URI",
                    AccountPreferences.getString("RINGTONE_URI", getDefaultRingtoneUri()))));
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Timber.e(e, "ringtone");
        }
    }

    /** The call was answered or is over: the ringing stops. */
    public static synchronized void stop() {
        active = false;
        if (player != null) player.release();
        player = null;
        if (vibrator != null) vibrator.cancel();
        vibrator = null;
    }
}
