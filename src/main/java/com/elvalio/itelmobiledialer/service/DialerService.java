/*
 * Runs for the app's whole signed-in life and owns the SIPProvider. onCreate sets up the HTTP base
 * URLs and the file API's queue and threads, registers the local receivers and then calls
 * startSip. startSip and stopSip share the sipProvider, registrationThread and subscribeThread
 * fields, so a stop followed by a start builds them again from nothing. Screen commands arrive as
 * broadcasts on commandReceiver and go through handleCommand. The provider calls back into the
 * on... methods, which update the message database and report to the screens through
 * DASHBOARD_ACTION and CALL_ACTION broadcasts or by starting activities.
 */
package com.elvalio.itelmobiledialer.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.e2e.E2EKeyRequests;
import app.e2e.PacketBuilder;
import app.history.HistorySyncHandler;
import app.messaging.OutgoingMessageSender;
import app.prefs.UserPrefs;
import app.signaling.SmsSender;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import messaging.MessageDatabase;
import broadcast.LocalBroadcaster;
import timber.log.Timber;

/**
 * The long-lived service that owns the SIPProvider and carries out the commands that the screens
 * send as local broadcasts on "com.elvalio.itelmobiledialer.dialerguiintent".
 */
public class DialerService extends Service implements FileTransferTask.ResultCallback, FileTransferTask.UpdateCallback,
        FileTransferTask.ServiceCallback, FileTransferTask.UploadCallback {
    /**
     * commandReceiver listens for GUI_ACTION and SIGNAL_ACTION. The service itself sends
     * DASHBOARD_ACTION for the dashboard's values and CALL_ACTION for the call screen.
     */
    public static final String GUI_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";
    public static final String SIGNAL_ACTION = "com.elvalio.itelmobiledialer.signal";
    public static final String DASHBOARD_ACTION = "com.elvalio.itelmobiledialer.dashboardintent";
    public static final String CALL_ACTION = "com.elvalio.itelmobiledialer.callintent";

    public enum DialerType {
        DEFAULT
    }

    /** The numbers to subscribe to and their names. */
    public static final class ContactSubscriptions {
        /**
         * The TreeMap keeps the numbers sorted. Each number holds the names of every contacts row
         * with that number, and the list can be empty when those rows have no name.
         */
        public final Map<String, List<String>> map = new TreeMap<>();

        /**
         * For an unknown number this returns a new empty list, so adding to that list does not
         * change the map.
         */
        public List<String> getNames(String number) {
            List<String> names = map.get(number);
            return names == null ? new ArrayList<>() : names;
        }

        /**
         * A copy of the keys, so a caller may change it without touching the map.
         */
        public Set<String> getNumbers() {
            return new HashSet<>(map.keySet());
        }
    }

    /** The HTTP API base: "base_url" in the MobileDialer preferences, else the resource. */
    public static String baseUrl = readBaseUrl();
    public static DialerType dialerType = DialerType.DEFAULT;
    /**
     * Set to true in every onCreate.
     */
    public static boolean autoConnect;
    public static boolean activityShared;
    /** The chat messages that the message notification shows (the push handlers add them). */
    public static ArrayList<com.elvalio.itelmobiledialer.util.CallItem> notificationMessages;
    /**
     * Volatile because startSubscriptions replaces the whole object, and threads other than the
     * one that built it read the new object.
     */
    public static volatile ContactSubscriptions contactSubscriptions;
    public static final Object contactLock = new Object();
    /**
     * Cleared in stopSip and not written anywhere else here.
     */
    public static List<String> lastContactList;

    /**
     * Built on the main looper in onCreate, so its messages run on the UI thread.
     */
    public Handler handler;
    public SIPProvider sipProvider;
    /**
     * Built together with the service. Its receiver is registered in onCreate, and its provider is
     * set in startSip.
     */
    public final HistorySyncHandler historySyncHandler = new HistorySyncHandler(this);
    public final app.model.slot.BlockListManager blockListManager = new app.model.slot.BlockListManager(this);
    public SharedPreferences prefs;
    public final Set<String> downloadingPhotos = new HashSet<>();
    /**
     * Counted up in onBind and onRebind and down in onUnbind. isDialerOpen reads it.
     */
    public int boundClients;
    public final DialerCommandReceiver commandReceiver = new DialerCommandReceiver();
    /** Where the device was at the last registration round (RegistrationThread). */
    public com.google.android.gms.maps.model.LatLng lastLocation;
    /**
     * Set in startSip and stopped and cleared in stopSip.
     */
    public app.sip.RegistrationThread registrationThread;
    /**
     * Set in startSubscriptions. It is null until the first registration with IM enabled, and null
     * again after stopSip.
     */
    public app.sip.SubscribeThread subscribeThread;

    public final class LocalBinder extends Binder {
        public DialerService getService() {
            return DialerService.this;
        }
    }

    /**
     * One binder serves every client, and getService hands clients this same service.
     */
    private final LocalBinder binder = new LocalBinder();

    /**
     * The static initializer can run before any context is known. It then returns an empty base,
     * and onCreate reads the value again once it has set the context.
     */
    private static String readBaseUrl() {
        Context context = com.elvalio.itelmobiledialer.util.AppConfig.getInstance().context;
        if (context == null) return "";
        return context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getString("base_url", context.getString(R.string.base_url));
    }

    /** Receives the screens' commands and the app's signals. */
    public final class DialerCommandReceiver extends BroadcastReceiver {
        /**
         * Gives code that holds only the receiver a way to reach the service.
         */
        public final DialerService dialerService = DialerService.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without extras is dropped, since handleCommand reads only extras keys.
            if (intent.getExtras() != null) handleCommand(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context has to be set before readBaseUrl, because that method reads the preferences
        // through it.
        if (com.elvalio.itelmobiledialer.util.AppConfig.getInstance().context == null) {
            com.elvalio.itelmobiledialer.util.AppConfig.getInstance().context = getApplicationContext();
        }
        // The file URLs below are built from this base, for example base +
        // "/UploadDownloadFile.do", so they follow a base_url changed in the preferences at the
        // next service start.
        baseUrl = readBaseUrl();
        FileTransferTask.profilePictureUrl = baseUrl + "/profilePictureHandler.do";
        FileTransferTask.uploadDownloadUrl = baseUrl + "/UploadDownloadFile.do";
        app.fileupload.AuthManager.baseUrl = app.fileupload.FileApi.baseUrl = baseUrl + "/";
        app.fileupload.ApiClient.context = getApplicationContext();
        // the file API's two queues: compression first, then the upload/download worker
        app.fileupload.FileApi.compressQueue = new java.util.concurrent.ArrayBlockingQueue<>(100);
        // Capacity 100. The compressor and the upload thread are both built over this request
        // queue.
        app.fileupload.FileApi.requestQueue = new java.util.concurrent.ArrayBlockingQueue<>(100);
        (app.fileupload.FileApi.imageCompressor = new app.fileupload.ImageCompressor(this, app.fileupload.FileApi.requestQueue)).start();
        (app.fileupload.FileApi.uploadThread = new app.fileupload.ImageCompressorThread(app.fileupload.FileApi.requestQueue)).start();
        // The same "MobileDialer" preferences that readBaseUrl reads.
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        autoConnect = true;
        // A message with what 7 shuts the service down. Returning true marks every message as
        // handled, including those with other values.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 7) shutdown();
            return true;
        });
        // One receiver takes both the screen commands and the app's signals.
        IntentFilter filter = new IntentFilter(GUI_ACTION);
        filter.addAction(SIGNAL_ACTION);
        LocalBroadcaster.getInstance(this).registerReceiver(commandReceiver, filter);
        // Each helper has its own receiver for its own actions, and onDestroy unregisters all
        // four.
        IntentFilter history = new IntentFilter("SEND_IM_MAIN_HISTORY_REQUEST_ACTION");
        history.addAction("SEND_IM_USER_HISTORY_REQUEST_ACTION");
        LocalBroadcaster.getInstance(this).registerReceiver(historySyncHandler.receiver, history);
        IntentFilter keys = new IntentFilter("get_public_key_for_buddy");
        keys.addAction("get_public_key_for_group");
        LocalBroadcaster.getInstance(this).registerReceiver(E2EKeyRequests.receiver, keys);
        IntentFilter block = new IntentFilter("CONTACT_BLOCK_ACTION");
        block.addAction("CONTACT_UNBLOCK_ACTION");
        block.addAction("GET_BLOCK_CONTACT_LIST_ACTION");
        LocalBroadcaster.getInstance(this).registerReceiver(blockListManager.receiver, block);
        // the network classification that the media sender reads
        startService(new Intent(this, ConnectionService.class));
        // Runs last, once the URLs, the file API and the receivers are in place.
        startSip();
    }

    /** Starts the user agent when credentials are stored. */
    public void startSip() {
        // No-op when a provider already exists or no username is stored. This is why the repeated
        // onStartCommand and network-change calls never build a second provider.
        if (sipProvider != null || getUsername().isEmpty()) return;
        // the HTTP clients sign in as the stored user, also when the service began before sign-up
        app.fileupload.AuthManager.username = app.fileupload.FileApi.username = getUsername();
        app.fileupload.AuthManager.password = app.fileupload.FileApi.password = getPassword();
        // The field is set only after provider.start succeeds. On an exception sipProvider stays
        // null and the helpers keep their old provider, so the next startSip can try again.
        try {
            SIPProvider provider = new SIPProvider(this);
            provider.start();
            sipProvider = provider;
            // Every component that sends through the provider gets the new instance before the
            // first REGISTER goes out.
            historySyncHandler.provider = provider;
            blockListManager.sipProvider = provider;
            OutgoingMessageSender.getInstance().sipProvider = provider;
            PacketBuilder.provider = provider;
            network.PacketSender.getInstance().provider = provider;
            SIPProvider.keepRegistration = true;
            // The first REGISTER goes out right away. After that, RegistrationThread keeps the
            // registration for this username.
            provider.sendRegister(60);
            registrationThread = new app.sip.RegistrationThread(provider, getUsername());
            registrationThread.start();
        } catch (Exception e) {
            Timber.e(e, "SIP start failed");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSip();
        // START_STICKY asks the system to recreate the service after it is killed, and that brings
        // the user agent back up through startSip.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        boundClients++;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundClients--;
        // Returning true makes the system call onRebind on later binds, which keeps boundClients
        // counting every bind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        boundClients++;
    }

    /** A screen of the dialer is bound to the service. */
    public boolean isDialerOpen() {
        return boundClients > 0;
    }

    /**
     * Exactly one branch runs per intent, the first whose key is present. The commands before the
     * sipProvider == null check work without a provider. Every branch after it calls sipProvider
     * directly, or starts a thread or task with the service, and relies on that check.
     */
    public void handleCommand(Intent intent) {
        android.os.Bundle extras = intent.getExtras();
        if (extras.containsKey("changestatus")) {
            // Presence is published only while registered. Otherwise the command is dropped.
            if (sipProvider != null && SIPProvider.registered) {
                sipProvider.sendPublish(UserPrefs.getPresenceStatus(), UserPrefs.getPresenceNote());
            }
        } else if (extras.containsKey("exit") || extras.containsKey("STOP_SERVICE")) {
            shutdown();
        } else if (extras.containsKey("stop_sipprovider")) {
            stopSip();
        } else if (extras.containsKey("startims") || extras.containsKey("startsms")) {
            // When both keys are present, startsms wins and its number is used.
            boolean sms = extras.containsKey("startsms");
            startActivity(new Intent(this, com.elvalio.itelmobiledialer.ims.MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", extras.getString(sms ? "startsms" : "startims"))
                    .putExtra("KEY_SMS_SIGNAL", sms));
        } else if (extras.containsKey("TYPE_NETWORK_STATE_CHANGED")) {
            // the address may have changed: register with the switch again, as at start
            if (sipProvider != null) sipProvider.sendRegister(60);
            else startSip();
        } else if (extras.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL")) {
            // the device contacts changed: subscribe again (the thread sends only the differences)
            if (subscribeThread != null && SIPProvider.registered) {
                // The old thread is told to stop, and startSubscriptions replaces both the thread
                // and contactSubscriptions.
                subscribeThread.running = false;
                startSubscriptions();
            }
        } else if (sipProvider == null) {
            // A chat or call command that arrives while no provider exists is logged and answered
            // with the toast task, not queued.
            Timber.w("chat command without signalling: %s", extras.keySet());
            new app.messaging.SyncToastTask(this).run();
        } else if (extras.containsKey("outgoingmessage")) {
            // Runs directly, so an exception from it propagates into onReceive. The group commands
            // below go through runSender.
            OutgoingMessageSender.getInstance().sendMultipartMessage(extras.getStringArray("outgoingmessage"));
        } else if (extras.containsKey("outgoinggroupmessage")) {
            runSender(() -> OutgoingMessageSender.getInstance().resendGroupMessage(extras.getStringArray("outgoinggroupmessage")));
        } else if (extras.containsKey("changegroupname")) {
            runSender(() -> OutgoingMessageSender.getInstance().changeGroupSubject(extras.getStringArray("changegroupname")));
        } else if (extras.containsKey("addgroupmember")) {
            runSender(() -> OutgoingMessageSender.getInstance().addGroupMember(extras.getStringArray("addgroupmember")));
        } else if (extras.containsKey("removegroupmember")) {
            runSender(() -> OutgoingMessageSender.getInstance().removeGroupMember(extras.getStringArray("removegroupmember")));
        } else if (extras.containsKey("startcall") || extras.containsKey("startpaidcall")) {
            boolean paid = extras.containsKey("startpaidcall");
            String number = extras.getString(paid ? "startpaidcall" : "startcall");
            // Ignored while a call is active or when the number is null or empty. In that case no
            // call screen opens either.
            if (SIPProvider.activeCall != null || number == null || number.isEmpty()) return;
            sipProvider.startCall(number, paid);
            startActivity(new Intent(this, com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("number", number));
        } else if (extras.containsKey("startvideocall")) {
            String number = extras.getString("startvideocall");
            if (SIPProvider.activeCall != null || number == null || number.isEmpty()) return;
            sipProvider.startVideoCall(number);
            startActivity(new Intent(this, com.elvalio.itelmobiledialer.video.VideoCallFrameActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("number", number));
        } else if (extras.containsKey("endcall")) {
            // The branches from here on run only with a provider, because of the earlier null
            // check.
            sipProvider.endCall();
        } else if (extras.containsKey("acceptcall")) {
            new app.messaging.AcceptCallThread(this).start();
        } else if (extras.containsKey("send_dtmf")) {
            // Only the first character of the extra is queued, and only while a media sender
            // exists.
            if (sipProvider.mediaSender != null) sipProvider.mediaSender.queueDtmfKey(extras.getString("send_dtmf").charAt(0));
        } else if (extras.containsKey("setcallforwarding")) {
            new app.messaging.CallForwardingSetThread(this, extras.getString("setcallforwarding")).start();
        } else if (extras.containsKey("querycallforwarding")) {
            new app.messaging.CallForwardingQueryThread(this).start();
        } else if (extras.containsKey("disablecallforwarding")) {
            new app.messaging.CallForwardingDisableThread(this).start();
        } else if (extras.containsKey("transfercall")) {
            new app.messaging.ReferTransferThread(this, extras.getString("transfercall")).start();
        } else if (extras.containsKey("rtcsignal")) {
            // kind, call id, peer, data: a MESSAGE through the switch in the call's Call-ID
            String[] s = extras.getStringArray("rtcsignal");
            // The array holds kind, call id, peer and data, so s[2] is the destination, s[1] the
            // Call-ID, s[0] the header value and s[3] the body.
            sipProvider.sendMessageRequest(s[2], s[1], "X-Msg-Type: " + s[0] + "\r\n", s[3]);
        } else if (extras.containsKey("hold")) {
            SIPProvider.onHold = extras.getBoolean("hold");
        } else if (extras.containsKey("typing")) {
            String to = extras.getString("typing");
            // For a group the number also goes in as the group id, and a one-to-one chat passes
            // null.
            sipProvider.sendNotice(to, "TYPING", extras.getBoolean("isGroup") ? to : null, "");
        } else if (extras.containsKey("seen")) {
            sipProvider.sendSeen(extras.getString("seen"), extras.getString("cdrID"), extras.getBoolean("isGroup"));
        } else if (extras.containsKey("sendsms")) {
            // Each number in "to1" gets its own SmsSender with the same "compose" text.
            for (String to : extras.getStringArray("to1")) {
                new SmsSender(sipProvider).sendSms(to, "", extras.getString("compose"));
            }
        } else if (extras.containsKey("fileupload") || extras.containsKey("fileuploadretry")) {
            // number, group id, path, message id[, caption]
            String[] m = extras.getStringArray(extras.containsKey("fileupload") ? "fileupload" : "fileuploadretry");
            // The caption m[4] is optional and becomes an empty string when the array has only
            // four items. The message id m[3] is the call id that onFileUploadFinished later
            // reports.
            new FileTransferTask(this).startFileUpload(FileTransferTask.uploadDownloadUrl, getUsername(), getPassword(),
                    m[0], m[1], m[2], m.length > 4 ? m[4] : "", m[3], "0", this, this);
        } else if (extras.containsKey("filedownloadretry")) {
            // number, group id, path, message id, content: a received file fetched from the file server on the user's tap
            String[] m = extras.getStringArray("filedownloadretry");
            // Only the file marker before the caption is kept, and it is closed again for the
            // parser. For example, "sendFILE:{{{a.jpg:::::hi}}}" splits to "sendFILE:{{{a.jpg",
            // stays as it is without "}}}", and becomes "sendFILE:{{{a.jpg}}}".
            String name = com.elvalio.itelmobiledialer.util.FileMarkerParser.extractFileName(m[4].split(":::::")[0].replace("}}}", "") + "}}}");
            new FileTransferTask(this).startFileDownload(FileTransferTask.uploadDownloadUrl, getUsername(), getPassword(),
                    name, new java.io.File(m[2]), m[3], !m[1].isEmpty(), this, this);
        } else if (extras.containsKey("KEY_SEND_SUBSCRIBE_FOR_NUMBER")) {
            String number = extras.getString("KEY_SEND_SUBSCRIBE_FOR_NUMBER");
            // A single subscription, in the form "\"n\"<n>;" with id "sub-n", for a number outside
            // the contact-wide round.
            sipProvider.sendSubscribe("\"" + number + "\"<" + number + ">;", 0, 0, "sub-" + number);
        }
    }

    /**
     * Unlike Runnable, this lets the sender lambdas throw checked exceptions.
     */
    private interface SenderCall {
        void run() throws Exception;
    }

    /** The group senders refuse a bad encryption field by throwing; the command is then dropped. */
    private static void runSender(SenderCall call) {
        try {
            // Any exception is logged and swallowed, so one bad command does not escape from the
            // broadcast receiver.
            call.run();
        } catch (Exception e) {
            Timber.e(e, "chat command");
        }
    }

    /** A downloaded chat file (named by the message's call id): delivered, or failed. */
    @Override
    public void onResult(String callerId, Boolean isSuccess, boolean isGroup) {
        MessageDatabase db = MessageDatabase.getInstance(this);
        // Delivery status 200 marks success and 404 failure, written to the group or the
        // one-to-one table.
        if (isGroup) db.updateGroupDeliveryStatus(callerId, isSuccess ? 200 : 404);
        else db.updateMessageDeliveryStatus(callerId, isSuccess ? 200 : 404);
    }

    @Override
    public void onUpdate(String callerId, String progress) {
        // The chat screens pick up progress by CALLER_ID, the message's call id.
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.progressintent")
                .putExtra("PROGRESS", progress).putExtra("CALLER_ID", callerId));
    }

    @Override
    public void updateUploadProgress(String callerId, String percent) {
        // Upload progress goes through the same broadcast as download progress.
        onUpdate(callerId, percent);
    }

    /** An uploaded chat file goes out as "sendFILE:{{{server name[:::::caption]}}}"; a failed one shows its retry. */
    @Override
    public void onFileUploadFinished(String toUser, String toGroup, String fileName, String localPath, String extra,
                                     String callId, boolean success) {
        // An empty or null group id means a one-to-one message.
        boolean group = toGroup != null && !toGroup.isEmpty();
        // Status 0 needs both a successful upload and a running provider. A finished upload with
        // no provider is therefore also stored as 404, because the file message could not be sent.
        int status = success && sipProvider != null ? 0 : 404;
        MessageDatabase db = MessageDatabase.getInstance(this);
        if (group) db.updateGroupDeliveryStatus(callId, status);
        else db.updateMessageDeliveryStatus(callId, status);
        if (status == 0) {
            // With fileName "f.jpg" and extra "hi" the body is "sendFILE:{{{f.jpg:::::hi}}}", the
            // same form that the filedownloadretry branch takes apart.
            sipProvider.sendMessageRequest(group ? toGroup : toUser, callId, "X-Msg-Type: IM\r\n"
                    + (group ? "X-Group-Id: " + toGroup + "\r\n" : ""), "sendFILE:{{{" + fileName
                    + (extra == null || extra.isEmpty() ? "" : ":::::" + extra) + "}}}");
        }
    }

    /** Subscribes to the presence of the device contacts (SubscribeThread); the switch notifies those who use the app. */
    public void startSubscriptions() {
        // A fresh map each time, so contacts deleted since the last round drop out.
        ContactSubscriptions subscriptions = new ContactSubscriptions();
        // the device contacts: the switch answers with the presence of those who use the app
        android.database.Cursor c = MessageDatabase.getInstance(this).readDb.rawQuery(
                "SELECT processed_number, name FROM contacts", null);
        while (c.moveToNext()) {
            // Rows without a processed number are skipped. Rows sharing a number merge their names
            // into one list.
            if (android.text.TextUtils.isEmpty(c.getString(0))) continue;
            List<String> names = subscriptions.map.computeIfAbsent(c.getString(0), k -> new ArrayList<>());
            if (!android.text.TextUtils.isEmpty(c.getString(1))) names.add(c.getString(1));
        }
        c.close();
        // Published before the thread starts, so the new thread reads this round's map.
        contactSubscriptions = subscriptions;
        subscribeThread = new app.sip.SubscribeThread(sipProvider);
        subscribeThread.start();
    }

    public void stopSip() {
        // The subscription thread is stopped only through its flag, while the registration thread
        // is also interrupted. The provider is shut down last, after both threads were told to
        // stop.
        if (subscribeThread != null) {
            subscribeThread.running = false;
            subscribeThread = null;
        }
        lastContactList = null; // the next session subscribes to every contact again
        if (registrationThread != null) {
            registrationThread.running = false;
            registrationThread.interrupt();
            registrationThread = null;
        }
        if (sipProvider != null) {
            sipProvider.shutdown(true);
            sipProvider = null;
        }
    }

    public void shutdown() {
        // stopSip runs before stopSelf, so the threads and the provider are stopped whatever
        // onDestroy then does.
        stopSip();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // All four receivers registered in onCreate are unregistered before the user agent and the
        // file threads stop.
        LocalBroadcaster.getInstance(this).unregisterReceiver(commandReceiver);
        LocalBroadcaster.getInstance(this).unregisterReceiver(blockListManager.receiver);
        LocalBroadcaster.getInstance(this).unregisterReceiver(historySyncHandler.receiver);
        LocalBroadcaster.getInstance(this).unregisterReceiver(E2EKeyRequests.receiver);
        stopSip();
        // The compressor is only interrupted, while the upload thread is also stopped through its
        // flag.
        app.fileupload.FileApi.imageCompressor.interrupt();
        app.fileupload.FileApi.uploadThread.running = false;
        app.fileupload.FileApi.uploadThread.interrupt();
        super.onDestroy();
    }

    /** Called by the provider when a REGISTER is answered. */
    public void onRegistrationState(boolean isRegistered, boolean failed) {
        // The status text code is 1 when registered, else 2 when failed, else 3.
        updateRegistrationImage(isRegistered);
        broadcastDisplayStatus(getStatusText(isRegistered ? 1 : failed ? 2 : 3));
        // The block list is brought from the switch once, at the first registration.
        if (isRegistered && blockListManager.blockSession == null) {
            // This runs only while blockSession is null.
            app.model.slot.BlockListManager.BlockBroadcaster.sendGetBlockListBroadcast(this);
        }
        if (isRegistered && SIPProvider.getConfig().IM) {
            // Presence is published as "offline" while no screen is bound, even though the service
            // is registered.
            sipProvider.sendPublish(isDialerOpen() ? UserPrefs.getPresenceStatus() : "offline", UserPrefs.getPresenceNote());
            // Subscriptions start at most once per session. stopSip clears subscribeThread, so the
            // first registration after a restart begins a new round.
            if (subscribeThread == null) startSubscriptions();
        }
    }

    /**
     * Called by the provider when a NOTIFY brings a contact's presence. The switch notifies only
     * for its own users, so the number is kept as an app user (subscriber) with its presence.
     */
    public void onPresence(String number, String status, String note) {
        MessageDatabase db = MessageDatabase.getInstance(this);
        android.content.ContentValues cv = new android.content.ContentValues();
        // Case-insensitive: online 1, busy 2, away 3, and any other status, null included, 4.
        cv.put("presencestate", "online".equalsIgnoreCase(status) ? 1 : "busy".equalsIgnoreCase(status) ? 2 : "away".equalsIgnoreCase(status) ? 3 : 4);
        cv.put("presencenote", note);
        // Update first. Only when no subscriber row matched, as for a number seen for the first
        // time, is a full row inserted with name and lookup key.
        if (db.writeDb.update("subscriber", cv, "number = ?", new String[]{number}) == 0) {
            String lookupKey = com.elvalio.itelmobiledialer.util.ContactLookup.getLookupKey(this, number);
            cv.put("number", number);
            cv.put("name", db.getContactName(number));
            // A number with no lookup key is stored with an empty key, not null.
            cv.put("lookup_key", lookupKey == null ? "" : lookupKey);
            db.writeDb.insert("subscriber", null, cv);
            db.createSubscriberLookup(number);
        }
        // Observers of the subscriber table reload, and the dashboard gets the number.
        getContentResolver().notifyChange(MessageDatabase.subscriberUri, null);
        Intent intent = new Intent(DASHBOARD_ACTION);
        intent.putExtra("KEY_NUMBER", number);
        LocalBroadcaster.getInstance(this).sendBroadcast(intent);
    }

    /** A value for the call screen (call_state, display_duration, ...) on the call broadcast. */
    public void broadcastValue(String key, String value) {
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(CALL_ACTION).putExtra(key, value));
    }

    /** An INVITE rang: the phone rings and the call screen opens with the answer button. */
    public void onIncomingCall(String number) {
        com.elvalio.itelmobiledialer.util.DefaultRingtone.ring(this, number);
        startActivity(new Intent(this, com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("number", number).putExtra("incoming", true));
    }

    /** The call is over: the call screen closes and the after-call dialog shows the duration. */
    public void onCallEnded(String number, long seconds) {
        broadcastValue("call_state", "ended");
        startActivity(new Intent(this, com.elvalio.itelmobiledialer.dialogues.CallFinishedDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("number", number).putExtra("title", number)
                .putExtra("show_duration", String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60)));
    }

    /** The callee is not online: the dialog offers a paid call at the switch's rate. */
    public void onCalleeOffline(String number, String rate) {
        broadcastValue("call_state", "ended");
        startActivity(new Intent(this, com.elvalio.itelmobiledialer.dialogues.UserOfflineDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("number", number).putExtra("rate", rate));
    }

    /** The recording of a call is kept in its call-log row. */
    public void onRecordingSaved(java.io.File file, String callId) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("record_file_path", file.getAbsolutePath());
        messaging.MessageDatabase.getInstance(this).writeDb.update("log", cv, "cdrId = ?", new String[]{callId});
    }

    /** 1 registered, 2 refused by the switch, 3 not registered. */
    public String getStatusText(int code) {
        // Any code other than 1 or 2 maps to the offline text.
        return getString(code == 1 ? R.string.registered : code == 2 ? R.string.failed : R.string.offline);
    }

    public void updateRegistrationImage(boolean isRegistered) {
        broadcastDashboard("com.elvalio.itelmobiledialer.message.update_registration_image", isRegistered);
    }

    public void broadcastDisplayStatus(String status) {
        Intent intent = new Intent(DASHBOARD_ACTION);
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_display_status", status);
        LocalBroadcaster.getInstance(this).sendBroadcast(intent);
    }

    public void updateBalance(String balance, SIPProvider.BalanceSource source) {
        // The text is cached in UserPrefs before the broadcast, and the source is not used here.
        UserPrefs.cachedText = balance;
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent(DASHBOARD_ACTION)
                .putExtra("com.elvalio.itelmobiledialer.message.update_balance", balance));
    }

    /** A value for the dashboard; a signal (tab badges count again, check the switch's dialer version) is true. */
    public void broadcastDashboard(String key, boolean value) {
        Intent intent = new Intent(DASHBOARD_ACTION);
        intent.putExtra(key, value);
        LocalBroadcaster.getInstance(this).sendBroadcast(intent);
    }

    /** The device id (Context.getDeviceId() of API 34 is another thing). */
    @SuppressLint("HardwareIds")
    public String getDeviceIdentifier() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null comes back as an empty string, so callers never get null.
        return id == null ? "" : id;
    }

    public String getUsername() {
        return UserPrefs.getUsername();
    }

    public String getPassword() {
        return UserPrefs.getPassword();
    }
}
