/*
 * Handles data pushes from Firebase Cloud Messaging by the "type" field. Type "100" ends the
 * process. Types "3", "4" and "7" and a missing type are handled inline and return: new-member
 * notices and chat messages are written to MessageDatabase, and missed calls get a notification
 * and a call-log row. Any other type only starts DialerService with a "got_push" extra, under a
 * partial wake lock and a one-second throttle. Static lists dedupe repeats, and
 * ReveHMSMessagingService shares activeCallIds, so a call id seen through either push channel is
 * logged once per process.
 */
package com.elvalio.itelmobiledialer.service.firebase;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.text.TextUtils;

import app.prefs.Prefs;

import messaging.ChatMetadata;
import messaging.MessageDatabase;
import messaging.MessageEntry;

import com.babilonm.app.R;
import com.google.android.gms.measurement.internal.ContactCursors;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallItem;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.FileMarkerParser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import timber.log.Timber;


public class ReveFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Ids already inserted into MessageDatabase by this class. Both the signup and chat branches
     * check it before inserting, so a redelivered push adds no second row.
     */
    public static ArrayList<String> handledMessageIds = new ArrayList<>();
    /**
     * Numbers whose member-joined notice was already handled; checked before the contact lookup,
     * so each number is processed at most once per process.
     */
    public static final ArrayList<String> signupNumbers = new ArrayList<>();
    /**
     * Call ids of missed calls already handled. It is read and written by both this class and
     * ReveHMSMessagingService.
     */
    public static final CopyOnWriteArrayList<String> activeCallIds = new CopyOnWriteArrayList<>();
    /**
     * Time in ms of the last DialerService start. At 0, the first eligible push after process
     * start passes the one-second check.
     */
    public static long lastPushTime = 0;


    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Timber.tag("PUSHListener").i("From: " + message.getFrom());
        // Pushes without a data payload, such as notification-only messages, are only logged.
        if (message.getData().size() > 0) {
            PowerManager pm = (PowerManager) ReveFirebaseMessagingService.this.getSystemService(Context.POWER_SERVICE);

            Timber.tag("PUSHListener").i("Data Payload: " + message.getData().toString());

            try {
                String message_type = message.getData().get("type");

                // Terminate the app process
                if (message_type != null && message_type.equals("100")) {
                    // The return below is only reached if neither call ends the process.
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return;
                }

                String from_number = message.getData().get("number");
                String action_message = message.getData().get("message");
                String callerId = message.getData().get("CallID");

                Timber.tag("PUSHListener").w("FCM Got Push type: " + message_type + " from_number: " + from_number + " message: " + action_message + " callerId: " + callerId);
                // Every path inside this block returns, including a missing type that matches no
                // inner branch, so only other types reach the wake lock and DialerService.
                if (message_type == null || message_type.equals("4") || message_type.equals("3") || message_type.equals("7")) {
                    if (message_type != null && message_type.equals("3")) {
                        Timber.tag("PUSHListener").i("Got Push notification for new signup from: " + from_number);
                        if (!signupNumbers.contains(from_number)) {
                            // The notice is recorded only when this lookup yields at least one
                            // row. A number with no matching row is not added to signupNumbers, so
                            // a later push for it is looked up again.
                            Cursor cursor = ContactCursors.byNumberEndings(new String[]{from_number});
                            if (cursor != null && cursor.moveToFirst()) {
                                signupNumbers.add(from_number);
                                ChatLogManager.getInstance(this).notifyMemberJoined(from_number);
                                MessageEntry single = new MessageEntry();
                                single.content = getString(R.string.member_joined_message_text);
                                single.number = TextUtils.isEmpty(from_number) ? getString(R.string.app_name) : from_number;
                                single.deliveryStatus = 3210;
                                single.time = System.currentTimeMillis();
                                single.type = 1;
                                single.groupId = "";
                                // status is 0 only when the chat with this exact number
                                // (case-insensitive) is on screen; any other state gives 1.
                                if (!MessageFragment.chatVisible || !single.number.equalsIgnoreCase(MessageFragment.phoneNumber)) {
                                    single.status = 1;
                                } else {
                                    single.status = 0;
                                }
                                single.callerId = callerId;
                                // signupNumbers and notifyMemberJoined are already updated at this
                                // point, so a repeated call id skips only the database insert.
                                if (!handledMessageIds.contains(callerId)) {
                                    handledMessageIds.add(single.callerId);
                                    MessageDatabase.getInstance(this).insertMessage(single);
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        return;
                    } else if (message_type != null && message_type.equals("4")) {
                        MessageEntry single = new MessageEntry();
                        // The content is URL-decoded first. A message shaped like "file:{{...}}"
                        // is then replaced by FileMarkerParser's result built from the raw,
                        // undecoded text.
                        single.content = URLDecoder.decode(action_message);

                        if (action_message.contains("file:{{") && action_message.endsWith("}}")) {
                            single.content = FileMarkerParser.parse(action_message);
                        }

                        single.number = URLDecoder.decode(TextUtils.isEmpty(from_number) ? getString(R.string.app_name) : from_number);
                        single.deliveryStatus = 3210;
                        single.time = System.currentTimeMillis();
                        single.type = 1;
                        single.groupId = "";
                        // groupId was just set to "", so the group test matches only when the open
                        // group's id is also empty.
                        if ((MessageFragment.chatVisible && single.number.equalsIgnoreCase(MessageFragment.phoneNumber))
                                || (MessageFragmentGroup.isOpen && single.groupId.equalsIgnoreCase(MessageFragmentGroup.currentGroupId))) {
                            single.status = 0;
                        } else {
                            single.status = 1;
                        }
                        // The call id is the part before the "{{}}" separator
                        single.callerId = callerId.split(Pattern.quote("{{}}"))[0];
                        single.groupId = "";
                        // Dedupe uses the trimmed id. For example, "m42{{}}a" and "m42{{}}b" both
                        // become "m42", so only the first is stored and notified.
                        if (!handledMessageIds.contains(single.callerId)) {
                            handledMessageIds.add(single.callerId);
                            MessageDatabase.getInstance(this).insertMessage(single);
                            // notificationMessages is created on first use and keeps growing. The
                            // whole list goes to showMessageNotification, so each notification
                            // carries every message gathered so far.
                            if (DialerService.notificationMessages != null) {
                                DialerService.notificationMessages.add(new CallItem(single.number, single.content, single.groupId));
                            } else {
                                DialerService.notificationMessages = new ArrayList<>();
                                DialerService.notificationMessages.add(new CallItem(single.number, single.content, single.groupId));
                            }
                            ChatLogManager.getInstance(this).showMessageNotification(single.number, DialerService.notificationMessages, single.groupId);
                        }
                        return;
                    } else if (message_type != null && message_type.equals("7")) {
                        // Checking and adding here stops a second push for the same call, from
                        // either push channel, from adding another notification or log row.
                        if (activeCallIds.contains(callerId)) {
                            return;
                        }

                        activeCallIds.add(callerId);
                        // Any mention of "video" marks a video call. For example, "missed video
                        // call" gives true, and "missed call" gives false.
                        boolean isMissedVideoCall = action_message.contains("video");

                        // save missed call
                        ChatLogManager.getInstance(this).showMissedCallNotification(from_number, isMissedVideoCall);
                        // The push's sent time is used as the call date, not the time it arrived.
                        saveCallLog(from_number, callerId, isMissedVideoCall, message.getSentTime());
                        return;
                    }
                    return;
                }

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP is combined with the partial lock so the device wakes
                // while the service is started.
                int newWakelockFlags = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                PowerManager.WakeLock fcmWakelock = powerManager.newWakeLock(newWakelockFlags, "FCM:");
                fcmWakelock.acquire();
                try {

                    Timber.tag("PUSHListener").d("FCM received message action " + (!message_type.equals("1") ? "text" : "message") + " " + from_number + " " + action_message);
                    if (message_type.equals("1")) {
                        Timber.tag("PUSHListener").i("FCM Got Push notification for Text Message from " + from_number);
                    } else if (message_type.equals("0")) {
                        Timber.tag("PUSHListener").i("FCM Got Push notification for audio call from: " + from_number);
                    }

                    // Start the dialer service at most once per second, unless SIP is not registered
                    if (System.currentTimeMillis() - lastPushTime > 1 * 1000 || !SIPProvider.registered) {
                        lastPushTime = System.currentTimeMillis();
                        Intent intent = new Intent(this, DialerService.class);
                        intent.putExtra("got_push", "");
                        startService(intent);
                    }

                } finally {
                    // The lock is released in finally, so it is freed even when startService
                    // throws.
                    fcmWakelock.release();
                }

            } catch (Exception e) {
                // Any exception, including a missing field used by a branch, is printed and the
                // push is dropped.
                e.printStackTrace();
            }
        }
    }


    @Override
    public final void onNewToken(String s) {
        // These are the same keys FCMRegistrationIntentService writes after a successful token
        // fetch. Here the token is stored without comparing it to the old value.
        Prefs.putString("gcm_registration_id_fcm", s);
        Prefs.putString("gcm_registration_type", "GMS");
    }

    /**
     * Writes one missed-call row for callID; errors are printed and swallowed.
     */
    public final void saveCallLog(String number, String callID, boolean isMissedVideoCall, long createdTime) {
        try {
            ChatMetadata metadata = new ChatMetadata();
            metadata.rate = 0;
            metadata.duration = 0;
            metadata.isVideoCall = isMissedVideoCall;
            metadata.callerId = number;
            metadata.date = createdTime;
            metadata.type = 2;
            metadata.number = callID; // the cdrId column, which hasCdrLog reads

            // hasCdrLog keeps a second push for the same call id from adding a duplicate row, even
            // after activeCallIds is lost when the process restarts.
            if (!MessageDatabase.getInstance(this).hasCdrLog(callID)) {
                MessageDatabase.getInstance(this).insertCallLog(metadata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
