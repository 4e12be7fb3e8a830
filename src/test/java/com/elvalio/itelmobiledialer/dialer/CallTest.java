/*
 * Drives calls between the app, as user 100, and bob, a second party registered as 200, through a
 * local SwitchServer. It covers outgoing and incoming calls, per-contact ringtone and vibration,
 * call length display, the offline-callee offer, forwarding and transfer, and interception of an
 * international GSM call. setUp waits for the service's registration before registering bob, so
 * each test begins with both parties bound. The helpers act as the UI does, sending GUI_ACTION
 * broadcasts. They observe the app through started activities and the log table, whose type is
 * expected as 0 outgoing, 1 answered incoming and 2 cancelled incoming.
 */
package com.elvalio.itelmobiledialer.dialer;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialog;
import com.elvalio.itelmobiledialer.dialogues.CallOrInviteDialog;
import com.elvalio.itelmobiledialer.home.CallLogDetailActivity;
import com.elvalio.itelmobiledialer.home.RecentCallsFragment;
import com.elvalio.itelmobiledialer.ims.BuddyNotificationsSettingsActivity;
import com.elvalio.itelmobiledialer.ims.ChatInfoDetailsActivity;
import com.elvalio.itelmobiledialer.dialogues.UserOfflineDialog;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.DefaultRingtone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import messaging.MessageDatabase;
import stubs.SwitchServer;
import testsupport.Mute;

/** Calls through the switch stand-in with its second party. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private SwitchServer server;
    private SwitchServer.Party bob;
    private ServiceController<DialerService> service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new SwitchServer(0);
        server.addUser("100", "secret");
        server.addUser("200", "pw2");
        app = RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is granted up front so the call paths run as they would with the permission
        // given.
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        com.elvalio.itelmobiledialer.util.BaseApplication.initUserData(app);
        service = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        bob = new SwitchServer.Party(server, "200", "pw2");
        assertTrue(bob.register());
    }

    @After
    public void tearDown() {
        // The service is destroyed first, while its peer and the switch still exist.
        service.destroy();
        bob.close();
        server.close();
    }

    /**
     * Sends one GUI_ACTION command with a single extra through LocalBroadcaster, then idles the
     * main looper so work posted to the main thread runs before the test continues.
     */
    private void command(String key, String value) {
        LocalBroadcaster.getInstance(app).sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 × 50 ms = 5 s, idling the main looper each pass, for the next activity the
     * app started. It must be CallFrameGUIActivity, and the screen is built from that same intent
     * so its extras match what the app sent.
     */
    private CallFrameGUIActivity openedCallScreen() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(CallFrameGUIActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CallFrameGUIActivity.class, started).setup().get();
    }

    /**
     * Uses the same 5 s poll without a type check and returns null if nothing was started. It also
     * consumes an activity the test does not examine, so a later openedCallScreen does not see it.
     */
    private Intent nextStarted() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        return started;
    }

    /**
     * Counts log rows for one number and call type; the try-with-resources closes the cursor.
     */
    private int callLogRows(String number, int type) {
        try (Cursor c = MessageDatabase.getInstance(app).writeDb.rawQuery(
                "SELECT * FROM log WHERE number = ? AND type = ?", new String[]{number, String.valueOf(type)})) {
            return c.getCount();
        }
    }

    @Test
    public void outgoingCallIsAnsweredCarriesRtpAndHangUpLogsIt() throws Exception {
        command("startcall", "200");
        CallFrameGUIActivity screen = openedCallScreen();
        // answer() is expected to return the INVITE bob received, whose SDP must offer audio.
        String invite = bob.answer();
        assertTrue(invite.contains("m=audio "));
        waitFor(() -> SIPProvider.callState == CallState._200_OK);
        waitFor(() -> "connected".equals(((TextView) screen.findViewById(R.id.tvCallStatus)).getText().toString()));
        // More than 5 RTP packets at bob and a nonzero SIPProvider.receivedBytes show media
        // flowing in both directions.
        waitFor(() -> bob.rtpReceived.size() > 5 && SIPProvider.receivedBytes > 0);
        screen.findViewById(R.id.btnKeypad).performClick();
        android.view.ViewGroup pad = screen.findViewById(R.id.llDtmfPad);
        // The keypad opens with 300 ms of delayed main-looper work run, so its 12 keys are laid
        // out before their bounds are checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(12, pad.getChildCount());
        // These are the RFC 2833 event codes in the pad's key order: digits 1–9, 10 for *, 0, then
        // 11 for #. They match the display text "123456789*0#" checked afterwards.
        int[] events = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11};
        for (int i = 0; i < 12; i++) {
            // every key is on screen, inside the pad's width, and its RFC 2833 event reaches the other side
            assertTrue(pad.getChildAt(i).getWidth() > 0 && pad.getChildAt(i).getRight() <= pad.getWidth());
            pad.getChildAt(i).performClick();
            int event = events[i];
            // A 16-byte packet is a 12-byte RTP header plus the 4-byte event payload. The low 7
            // bits of byte 1 are the payload type, expected as 101, and byte 12 holds the event
            // code.
            waitFor(() -> bob.rtpReceived.stream().anyMatch(p -> p.length == 16 && (p[1] & 0x7f) == 101 && p[12] == event));
        }
        assertEquals("123456789*0#", screen.dtmfDisplay.getText().toString());
        screen.findViewById(R.id.btnEndCall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hanging up must send BYE to bob and leave exactly one log row of type 0 for 200.
        assertNotNull(bob.await("BYE"));
        waitFor(() -> callLogRows("200", 0) == 1);
        waitFor(() -> screen.isFinishing());
        // Once the screen finishes, the next started activity is the after-call dialog, titled
        // with the number called.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(CallFinishedDialog.class.getName(), dialog.getComponent().getClassName());
        CallFinishedDialog shown = Robolectric.buildActivity(CallFinishedDialog.class, dialog).setup().get();
        assertEquals("200", ((TextView) shown.findViewById(R.id.title)).getText().toString());
    }

    /** The caller's ringtone and vibration from chat info's notification settings ring until answered; muted, only the screen opens. */
    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        // the device's tones, as the media player finds them
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Each URI the ringer may open is registered with ShadowMediaPlayer (1000 ms long, no
        // prepare delay) so a player can load it.
        for (Uri uri : new Uri[]{Settings.System.DEFAULT_NOTIFICATION_URI, Settings.System.DEFAULT_RINGTONE_URI, tone}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every created player's shadow is collected. The ring player is then the last one made,
        // and a muted ring shows as a count that does not grow.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ChatInfoDetailsActivity info = Robolectric.buildActivity(ChatInfoDetailsActivity.class, new Intent().putExtra("KEY_NUMBER", "200")).setup().get();
        // The custom label opens the buddy's notification settings, built here from the intent
        // chat info started.
        info.findViewById(R.id.customLabel).performClick();
        BuddyNotificationsSettingsActivity settings = Robolectric.buildActivity(BuddyNotificationsSettingsActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ((View) settings.ringToneText.getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Picking item 0 starts the ringtone picker, and its result comes back with the tone URI
        // as if the user had chosen it.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ((View) settings.vibrateCallText.getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);

        bob.call("100");
        // The test waits for bob to see 180 before checking the screen, so ringing has begun.
        assertNotNull(bob.await("SIP/2.0 180"));
        CallFrameGUIActivity screen = openedCallScreen();
        ShadowMediaPlayer ring = players.get(players.size() - 1);
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertEquals(tone, ring.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, ring.getState());
        assertTrue(DefaultRingtone.active && vibrator.isVibrating());
        // Vibration item 3, chosen above, must give pattern 3 of
        // ChatLogManager.VIBRATION_PATTERNS.
        assertArrayEquals(ChatLogManager.VIBRATION_PATTERNS[3], vibrator.getPattern());
        screen.findViewById(R.id.btnAnswer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String ok = bob.await("SIP/2.0 200");
        assertTrue(ok.contains("m=audio "));
        assertEquals(ShadowMediaPlayer.State.END, ring.getState());
        assertFalse(DefaultRingtone.active || vibrator.isVibrating());
        bob.inDialog("ACK");
        waitFor(() -> bob.rtpReceived.size() > 5);
        bob.inDialog("BYE");
        // A BYE from the caller after an answered incoming call is expected to log one row of type
        // 1.
        waitFor(() -> callLogRows("200", 1) == 1);
        nextStarted(); // the after-call dialog

        // With the contact muted, the second call must open the screen without creating a player
        // or vibrating. bob then cancels, which logs a type 2 row.
        Mute.fromContactDetails("200");
        int created = players.size();
        bob.call("100");
        assertNotNull(bob.await("SIP/2.0 180"));
        openedCallScreen();
        assertEquals(created, players.size());
        assertFalse(DefaultRingtone.active || vibrator.isVibrating());
        bob.inDialog("CANCEL");
        waitFor(() -> callLogRows("200", 2) == 1);
    }

    /** An answered call's length shows as mm:ss in the calls tab and in the call's detail. */
    @Test
    public void answeredCallsLengthShowsInTheCallsTabAndDetail() throws Exception {
        command("startcall", "200");
        CallFrameGUIActivity screen = openedCallScreen();
        bob.answer();
        waitFor(() -> SIPProvider.callState == CallState._200_OK);
        // At least 1.2 s of connected time gives a whole-second length of 1. The tab shows it as
        // "00:01min", and the detail shows "00:01 " plus the min string.
        Thread.sleep(1200);
        screen.findViewById(R.id.btnEndCall).performClick();
        waitFor(() -> callLogRows("200", 0) == 1);
        nextStarted(); // the after-call dialog
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                service.get().onBind(new Intent(app, DialerService.class)));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Page 2 of the pager is the calls tab read through callLogFragment.
        dashboard.mViewPager.setCurrentItem(2);
        RecyclerView calls = dashboard.callLogFragment.recyclerView;
        waitFor(() -> calls.getAdapter() != null && calls.getAdapter().getItemCount() == 1);
        // The RecyclerView needs measure and layout before findViewHolderForAdapterPosition can
        // return the bound row.
        calls.measure(0, 0);
        calls.layout(0, 0, 1000, 2000);
        RecentCallsFragment.CallLogAdapter.ContactListItem row = (RecentCallsFragment.CallLogAdapter.ContactListItem) calls.findViewHolderForAdapterPosition(0);
        assertEquals("00:01min", row.callDurationText.getText().toString());
        row.mainContent.performClick();
        // Tapping the row starts CallLogDetailActivity, which is built from the intent the
        // dashboard started.
        CallLogDetailActivity detail = Robolectric.buildActivity(CallLogDetailActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        detail.recyclerView.measure(0, 0);
        detail.recyclerView.layout(0, 0, 1000, 2000);
        assertEquals("00:01 " + app.getString(R.string.min), ((CallLogDetailActivity.CallLogAdapter.DetailViewHolder)
                detail.recyclerView.findViewHolderForAdapterPosition(0)).durationText.getText().toString());
    }

    /** A callee who is not online brings the paid-call offer at the switch's rate; invite texts the number. */
    @Test
    public void offlineCalleeGetsPaidCallOfferAndInvite() throws Exception {
        // The switch's rate for 300 is 0.02, and the dialog is expected to show it as "2.00".
        server.rates.put("300", "0.02");
        command("startcall", "300");
        // the offer is started last, over the call screen (the host hands the last started first)
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && UserOfflineDialog.class.getName()
                .equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        Intent offer = shadowOf(app).getNextStartedActivity();
        openedCallScreen();
        UserOfflineDialog dialog = Robolectric.buildActivity(UserOfflineDialog.class, offer).setup().get();
        assertEquals("2.00", ((TextView) dialog.findViewById(R.id.rate)).getText().toString());
        dialog.findViewById(R.id.buttonOK).performClick();
        assertTrue(dialog.isFinishing());
        // Accepting the offer must bring a second INVITE to 300, after the first one that met the
        // offline callee.
        waitFor(() -> server.requests.stream().filter(r -> r.startsWith("INVITE sip:300@")).count() == 2);
        CallOrInviteDialog choice = Robolectric.buildActivity(CallOrInviteDialog.class, new Intent().putExtra("number", "300")).setup().get();
        choice.findViewById(R.id.buttonCancel).performClick();
        // Cancel in the choice dialog opens a further dialog, whose OK sends the invite SMS to 300
        // through SmsManager.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        assertEquals("300", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(choice.isFinishing());
    }

    /** The forwarding screens query and set forwarding by INFO to the switch; a transfer of the answered call goes as REFER. */
    @Test
    public void forwardingInfoAndTransferReferReachTheSwitch() throws Exception {
        CallForwardingActivity forwarding = Robolectric.buildActivity(CallForwardingActivity.class).setup().get();
        // Opening the forwarding screen must query the switch by INFO, matched here on its To:
        // URI, and then set the screen's responded flag.
        assertNotNull(server.awaitRequest("INFO", "To: <sip:*22*2#@"));
        waitFor(() -> forwarding.responded);
        CallForwardingSetNumberActivity set = Robolectric.buildActivity(CallForwardingSetNumberActivity.class).setup().get();
        ((TextView) set.findViewById(R.id.etForwardingNumber)).setText("5551234");
        set.findViewById(R.id.btnSetForwarding).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Setting 5551234 must send a second INFO whose To: URI carries the number, after which
        // the screen finishes.
        assertNotNull(server.awaitRequest("INFO", "To: <sip:*22*5551234*1#@"));
        waitFor(set::isFinishing);
        bob.call("100");
        openedCallScreen().findViewById(R.id.btnAnswer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bob.await("SIP/2.0 200"));
        bob.inDialog("ACK");
        // The transfer runs while the answered call with bob is up. The number typed in the keypad
        // fragment becomes the REFER's target.
        ContactPickerInCallProgressingActivity picker = Robolectric.buildActivity(ContactPickerInCallProgressingActivity.class).setup().get();
        picker.keypadFragment.numberView.setText("300");
        picker.findViewById(R.id.btn_call_transfer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        assertNotNull(server.awaitRequest("REFER", "Refer-To: <sip:300@"));
        bob.inDialog("BYE");
        // bob's BYE ends the call, which must clear SIPProvider.activeCall.
        waitFor(() -> SIPProvider.activeCall == null);
    }

    /** An international GSM call is stopped and offered as an app call. */
    @Test
    public void internationalGsmCallIsIntercepted() throws Exception {
        // With dialer integration on and the country code set to 880, a +44 number is expected to
        // be intercepted.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putBoolean("integratewithdialer", true).putString("user_country_code", "880").commit();
        // The ordered NEW_OUTGOING_CALL broadcast is sent directly, carrying the dialled number.
        app.sendOrderedBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL")
                .putExtra("android.intent.extra.PHONE_NUMBER", "+44 20 7946 0000"), null);
        Intent dialog = nextStarted();
        // The dialog receives the number with the plus and spaces removed, so "+44 20 7946 0000"
        // becomes "442079460000".
        assertEquals("442079460000", dialog.getStringExtra("number"));
        Robolectric.buildActivity(com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog.class, dialog).setup().get()
                .findViewById(R.id.buttonOK).performClick();
        // OK in the dialog must place the same number as an app call, which the switch sees as an
        // INVITE.
        waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("INVITE sip:442079460000@")));
    }
}
