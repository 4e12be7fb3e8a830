/*
 * Handles Huawei push data in the same way as the Firebase service, but the payload arrives as a
 * JSON string parsed with org.json. A payload that fails to parse is logged and ignored. Type
 * "100" ends the process. Types "3" and "4" write member-joined notices or chat messages to
 * MessageDatabase. Type "7" records a missed call, using the Firebase service's static
 * activeCallIds so one call id is handled once across both channels. Other types start
 * DialerService under a wake lock, at most once per second. handledMessageIds, signupNumbers and
 * lastPushTime belong to this class alone.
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
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallItem;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.FileMarkerParser;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

import timber.log.Timber;

public class ReveHMSMessagingService extends HmsMessageService {

    /**
     * Ids already inserted by this class. It is separate from the Firebase service's list of the
     * same name.
     */
    public static ArrayList<String> handledMessageIds = new ArrayList<>();
    /**
     * Numbers whose member-joined notice was already processed here, checked before the contact
     * lookup.
     */
    public static final ArrayList<String> signupNumbers = new ArrayList<>();
    /**
     * Time in ms of the last DialerService start from an HMS push. Its initial 0 lets the first
     * push through.
     */
    public static long lastPushTime = 0;

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        JSONObject data = null;
        try {
            // getData returns the payload as a JSON text, so malformed text throws here and leaves
            // data null.
            data = new JSONObject(message.getData());

            Timber.tag("PUSHListener").i("Data Payload: " + message.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (data != null) {
            PowerManager pm = (PowerManager) ReveHMSMessagingService.this.getSystemService(Context.POWER_SERVICE);

            try {
                // getString throws when "type" is absent, and the outer catch then drops the push.
                // Because of this, the null checks below are never true for a missing key.
                String message_type = data.getString("type");

                // Terminate the app process
                if (message_type != null && message_type.equals("100")) {
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // A push missing any of "number", "message" or "CallID" also throws, so even a
                // type that does not use all three fields is dropped.
                String from_number = data.getString("number");
                String action_message = data.getString("message");
                String callerId = data.getString("CallID");

                Timber.tag("PUSHListener").w("FCM Got Push type: " + message_type + " from_number: " + from_number + " message: " + action_message + " callerId: " + callerId);
                // Each inner branch returns. The block has no final return, but only types "3",
                // "4" and "7" enter it.
                if (message_type == null || message_type.equals("4") || message_type.equals("3") || message_type.equals("7")) {
                    if (message_type != null && message_type.equals("3")) {
                        Timber.tag("PUSHListener").i("Got Push notification for new signup from: " + from_number);
                        if (!signupNumbers.contains(from_number)) {
                            Cursor cursor = ContactCursors.byNumberEndings(new String[]{from_number});
                            // The cursor is closed here, before any work on the result, so it is
                            // released on every path.
                            boolean hasRow = cursor != null && cursor.moveToFirst();
                            if (cursor != null) cursor.close();

                            if (hasRow) {
                                signupNumbers.add(from_number);
                                ChatLogManager.getInstance(this).notifyMemberJoined(from_number);
                                MessageEntry single = new MessageEntry();
                                single.content = getString(R.string.member_joined_message_text);
                                single.number = TextUtils.isEmpty(from_number) ? getString(R.string.app_name) : from_number;
                                single.deliveryStatus = 3210;
                                single.time = System.currentTimeMillis();
                                single.type = 1;
                                single.groupId = "";
                                // status is 0 only while the chat with this exact number is
                                // visible; otherwise it is 1.
                                if (!MessageFragment.chatVisible || !single.number.equalsIgnoreCase(MessageFragment.phoneNumber)) {
                                    single.status = 1;
                                } else {
                                    single.status = 0;
                                }
                                single.callerId = callerId;
                                // The member-joined bookkeeping above has already run, so a
                                // repeated call id skips only the insert.
                                if (!handledMessageIds.contains(callerId)) {
                                    handledMessageIds.add(single.callerId);
                                    MessageDatabase.getInstance(this).insertMessage(single);
                                }
                            }
                        }

                        return;
                    } else if (message_type != null && message_type.equals("4")) {
                        MessageEntry single = new MessageEntry();
                        // Decoded content is used unless the raw text looks like "file:{{...}}",
                        // in which case FileMarkerParser's result replaces it.
                        single.content = URLDecoder.decode(action_message);

                        if (action_message.contains("file:{{") && action_message.endsWith("}}")) {
                            single.content = FileMarkerParser.parse(action_message);
                        }

                        single.number = URLDecoder.decode(TextUtils.isEmpty(from_number) ? getString(R.string.app_name) : from_number);
                        single.deliveryStatus = 3210;
                        single.time = System.currentTimeMillis();
                        single.type = 1;
                        single.groupId = "";

                        // Unlike the Firebase service, the single-chat test also requires an empty
                        // groupId. That is always true here because groupId was just set to "".
                        if ((MessageFragment.chatVisible && single.groupId.length() == 0 && single.number.equalsIgnoreCase(MessageFragment.phoneNumber))
                                || (MessageFragmentGroup.isOpen && single.groupId.equalsIgnoreCase(MessageFragmentGroup.currentGroupId))) {
                            single.status = 0;
                        } else {
                            single.status = 1;
                        }
                        // The call id is the part before the "{{}}" separator
                        single.callerId = callerId.split(Pattern.quote("{{}}"))[0];
                        single.groupId = "";
                        // Dedupe keys on the part before "{{}}". For example, "x7{{}}1" and
                        // "x7{{}}2" both map to "x7", so only one row and one notification appear.
                        if (!handledMessageIds.contains(single.callerId)) {
                            handledMessageIds.add(single.callerId);
                            MessageDatabase.getInstance(this).insertMessage(single);
                            // The shared notificationMessages list is created on first use. It
                            // accumulates messages, and the full list goes to
                            // showMessageNotification.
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
                        // This is the Firebase service's set, so a missed call already handled
                        // through FCM is skipped here too.
                        if (ReveFirebaseMessagingService.activeCallIds.contains(callerId)) {
                            return;
                        }

                        ReveFirebaseMessagingService.activeCallIds.add(callerId);
                        // For example, "video call missed" marks a video call, while "voice call"
                        // does not.
                        boolean isMissedVideoCall = action_message.contains("video");
                        ChatLogManager.getInstance(this).showMissedCallNotification(from_number, isMissedVideoCall);

                        // save missed call to database
                        saveCallLog(from_number, callerId, isMissedVideoCall, message.getSentTime());
                        return;
                    }
                }

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                int newWakelockFlags = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                PowerManager.WakeLock fcmWakelock = powerManager.newWakeLock(newWakelockFlags, "FCM:");
                // The wake lock is held only while deciding whether to start DialerService, and
                // finally releases it.
                fcmWakelock.acquire();
                try {

                Timber.tag("PUSHListener").d("FCM received message action " + (!message_type.equals("1") ? "text" : "message") + " " + from_number + " " + action_message);
                if (message_type.equals("1")) {
                    Timber.tag("PUSHListener").i("FCM Got Push notification for Text Message from " + from_number);
                } else if (message_type.equals("0")) {
                    Timber.tag("PUSHListener").i("FCM Got Push notification for audio call from: " + from_number);
                }

                // Start the dialer service at most once per second
                if (System.currentTimeMillis() - lastPushTime > 1 * 1000) {
                    lastPushTime = System.currentTimeMillis();
                    Intent intent = new Intent(this, DialerService.class);
                    intent.putExtra("got_push", "");
                    startService(intent);
                }

                } finally {
                    fcmWakelock.release();
                }
            } catch (Exception e) {
                // Errors, including a missing JSON field, are printed and the push is dropped.
                e.printStackTrace();
            }

        }
    }

    @Override
    public final void onNewToken(String token) {
        // Only changed tokens are written, and they go under the same HMS keys that
        // FCMRegistrationIntentService's sendTokenToServer uses.
        super.onNewToken(token);

        Timber.tag("PUSHListener").i("onNewToken called");

        if (token != null && !token.equals(Prefs.getString("hms_registration_id", ""))) {
            Prefs.putString("hms_registration_id", token);
            Prefs.putString("hms_registration_type", "HMS");
        }
    }

    /**
     * Stores one missed-call row per call id, swallowing any database error.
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

            // hasCdrLog checks the same call id that is stored in metadata.number, so a repeated
            // push adds no second row even after a restart clears activeCallIds.
            if (!MessageDatabase.getInstance(this).hasCdrLog(callID)) {
                MessageDatabase.getInstance(this).insertCallLog(metadata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
