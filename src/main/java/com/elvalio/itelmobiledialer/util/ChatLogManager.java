package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialogues.SMSResendDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;

import java.util.Arrays;
import java.util.List;

import app.prefs.Prefs;

/**
 * Chat notification settings, and the chat, missed-call and member-joined notifications.
 */
public final class ChatLogManager {
    private static final ChatLogManager instance = new ChatLogManager();

    private static final int MESSAGE_ID = 10005, MISSED_CALL_ID = 10006, MEMBER_JOINED_ID = 10007, SMS_FAILED_ID = 20004;
    private static final String CHANNEL = "chat";
    /** The vibration settings' values: 0 off, 1 default, 2 short, 3 long (for a call, repeated while it rings). */
    public static final long[][] VIBRATION_PATTERNS = {null, {0, 500, 1000}, {0, 200, 1000}, {0, 1000, 1000}};

    public NotificationManager notificationManager;
    private Context context;

    public static ChatLogManager getInstance(android.content.Context context) {
        instance.context = context.getApplicationContext();
        instance.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return instance;
    }

    public void notifyMemberJoined(String number) {
        notify(MEMBER_JOINED_ID, number, context.getString(R.string.member_joined_message_text), chatIntent(number, ""), null);
    }

    /**
     * One notification holding every message in the list, a line each; a tap opens the chat. Its tone, vibration and
     * pop-up are the chat's notification settings (keyed by the group id or the number); none while the chat is muted.
     */
    public void showMessageNotification(String number, List<CallItem> messages, String groupId) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        for (CallItem item : messages) {
            style.addLine(item.number + ": " + item.content);
        }
        String key = TextUtils.isEmpty(groupId) ? number : groupId;
        boolean muted = Prefs.getLong(key + "NOTIFICATION_MUTE_STATUS") > System.currentTimeMillis();
        Uri sound = muted ? null : Uri.parse(AccountPreferences.getString(key + "NOTIFICATION_TONE_URI",
                AccountPreferences.getString("NOTIFICATION_TONE_URI", getDefaultNotificationToneUri())));
        long[] vibration = muted ? null : VIBRATION_PATTERNS[Prefs.getInt(key + "VIBRATION_IN_IM", 1)];
        notify(MESSAGE_ID, number, messages.get(messages.size() - 1).content, chatIntent(number, groupId), style,
                sound, vibration, !muted && Prefs.getBoolean(key + "POPUP_NOTIFICATION", true));
    }

    public void showMissedCallNotification(String number, boolean isVideo) {
        notify(MISSED_CALL_ID, context.getString(isVideo ? R.string.missedVideoCall : R.string.missedAudioCall), number,
                dashboardIntent().putExtra("app.intent.call", number), null);
    }

    /** An SMS that the switch refused: a tap opens the dialog that resends the SMS of that request id. */
    public void showSmsFailedNotification(String requestId, String number) {
        String text = context.getString(R.string.sms_not_sent, number);
        notify(SMS_FAILED_ID, text, text, new Intent(context, SMSResendDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("request_id", requestId).putExtra("message", text), null);
    }

    /** The extras that DashboardActivity reads: "app.intent.im" opens the chat. */
    private Intent chatIntent(String number, String groupId) {
        return dashboardIntent().putExtra("app.intent.im", true)
                .putExtra("app.intent_extra.number", number).putExtra("app.intent_extra.group_id", groupId);
    }

    private Intent dashboardIntent() {
        return new Intent(context, DashboardActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private void notify(int id, String title, String text, Intent intent, NotificationCompat.Style style) {
        notify(id, title, text, intent, style, Settings.System.DEFAULT_NOTIFICATION_URI, null, true);
    }

    /** From O on a channel's sound and vibration are fixed once it is made, so each combination has its own channel. */
    private void notify(int id, String title, String text, Intent intent, NotificationCompat.Style style, Uri sound, long[] vibration, boolean popup) {
        String channel = CHANNEL + " " + sound + " " + Arrays.toString(vibration) + " " + popup;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c = new NotificationChannel(channel, context.getString(R.string.notifications),
                    popup ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            c.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            c.enableVibration(vibration != null);
            c.setVibrationPattern(vibration);
            notificationManager.createNotificationChannel(c);
        }
        PendingIntent open = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager.notify(id, new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setContentIntent(open)
                .setAutoCancel(true)
                .setSound(sound)
                .setVibrate(vibration)
                .setPriority(popup ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .build());
    }

    /** The chats are on screen: the messages waiting in the chat notification are dropped. */
    public void markAllRead() {
        if (com.elvalio.itelmobiledialer.service.DialerService.notificationMessages != null) {
            com.elvalio.itelmobiledialer.service.DialerService.notificationMessages.clear();
        }
    }

    /** The message tone used when the user has picked none. */
    public static String getDefaultNotificationToneUri() {
        return Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    }
}
