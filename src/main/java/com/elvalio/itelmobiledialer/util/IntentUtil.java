/*
 * Static helpers that send local broadcasts to the app. Most of them target the
 * "com.elvalio.itelmobiledialer.dialerguiintent" action with a command-named extra and a string
 * payload. sendExitIntent instead targets the exit action that BaseActivity's receiver listens
 * for. intentActions maps each IntentType to its extra key, and DialerGuiIntentSender sends two
 * destinations under that key using the application context from AppConfig.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;

import broadcast.LocalBroadcaster;
import intents.IntentFactory;

import java.util.HashMap;

import timber.log.Timber;

public final class IntentUtil {
    /**
     * Filled once by the static block below, with one entry for each of the nine IntentType
     * constants; the key chosen here becomes the extra name the receiver looks for.
     */
    public static HashMap<IntentType, String> intentActions = new HashMap<>();
    static {
        intentActions.put(IntentType.LEAVE_GROUP, "leavegroup");
        intentActions.put(IntentType.ADD_MEMBER_TO_GROUP, "addgroupmember");
        intentActions.put(IntentType.OUTGOING_MESSAGE, "outgoingmessage");
        intentActions.put(IntentType.OUTGOING_FILE, "outgoingfile");
        intentActions.put(IntentType.CHANGE_GROUP_NAME, "changegroupname");
        intentActions.put(IntentType.OUTGOING_GROUP_MESSAGE, "outgoinggroupmessage");
        intentActions.put(IntentType.REMOVE_MEMBER_FROM_GROUP, "removegroupmember");
        intentActions.put(IntentType.OUTGOING_SMS_MESSAGE, "sendsms");
        intentActions.put(IntentType.UPDATE_BALANCE, "updatebalance");
    }

    /**
     * The "exit" key is what BaseActivity's exitReceiver checks with containsKey, so the empty
     * value is enough.
     */
    public static void sendExitIntent(Context context) {
        Intent exitBroadcastIntent = IntentFactory.create("com.elvalio.itelmobiledialer.exitintent", "exit", "");
        LocalBroadcaster.getInstance(context).sendBroadcast(exitBroadcastIntent);
    }

    public static void sendStartCallIntent(Context context, String sipAddress) {
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "startcall", sipAddress);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Unlike its siblings, this builds the intent directly and puts the "startims" extra itself,
     * without going through IntentFactory.
     */
    public static void sendStartImsIntent(Context context, String sipAddress) {
        Timber.d("sendStartIMSIntent: called");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startims", sipAddress);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStartPaidCallIntent(Context context, String number) {
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "startpaidcall", number);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStartSmsIntent(Context context, String number) {
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "startsms", number);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStartVideoCallIntent(Context context, String sipAddress) {
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "startvideocall", sipAddress);
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * This uses the dialer GUI action, unlike sendExitIntent, so it reaches that action's
     * listeners rather than BaseActivity's exit receiver.
     */
    public static void sendExitGuiIntent(Context context) {
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "exit", "");
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    /**
     * This asks listeners on the GUI action to stop the SIP provider; the payload is empty.
     */
    public static void sendStopSipProviderIntent(Context context) {
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "stop_sipprovider", "");
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }

    public enum IntentType {
        LEAVE_GROUP,
        ADD_MEMBER_TO_GROUP,
        REMOVE_MEMBER_FROM_GROUP,
        OUTGOING_MESSAGE,
        OUTGOING_FILE,
        CHANGE_GROUP_NAME,
        OUTGOING_GROUP_MESSAGE,
        OUTGOING_SMS_MESSAGE,
        UPDATE_BALANCE
    }


    public final static class DialerGuiIntentSender {
        /**
         * Both destinations are packed into one String array under the key looked up from
         * intentActions, so the receiver reads them by position.
         */
        public static void sendIntent(final IntentType intentType,
                                      final String destination1,
                                      final String destination2) {
            final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra(intentActions.get(intentType),
                    new String[]{destination1, destination2});
            // This uses the application context held by AppConfig, so callers need no Context, but
            // AppConfig must already hold one.
            LocalBroadcaster.getInstance(AppConfig.getInstance().context).sendBroadcast(intent);
        }
    }

}
