/*
 * Tests DialerService registration and presence against an in-process switch. A right password
 * registers and a wrong one fails; registration is repeated after the static registered flag is
 * cleared or a connectivity broadcast arrives; presence flows through SUBSCRIBE with NOTIFY and
 * through PUBLISH; and a call with no signalling shows a toast. setUp writes the switch address
 * into preferences and registers a receiver that collects display status strings from
 * DASHBOARD_ACTION broadcasts. Each test then calls start to create the service with its
 * credentials, and tearDown destroys it if one was created.
 */
package com.elvalio.itelmobiledialer.service;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.google.android.gms.measurement.internal.SignalBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import stubs.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {
    private SwitchServer server;
    private ServiceController<DialerService> controller;
    /**
     * A copy-on-write list lets waitFor read it while the receiver adds entries, without
     * ConcurrentModificationException.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new SwitchServer(0);
        server.addUser("100", "secret");
        server.addUser("200", "pw2");
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
        LocalBroadcaster.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_display_status");
                // Intents without the status extra are ignored.
                if (status != null) statuses.add(status);
            }
        }, new IntentFilter(DialerService.DASHBOARD_ACTION));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        server.close();
    }

    /**
     * Stores the username with putString and the given password, then creates the service;
     * controller is kept for tearDown.
     */
    private DialerService start(String password) {
        UserPrefs.putString("username", "100");
        UserPrefs.setPassword(password);
        controller = Robolectric.buildService(DialerService.class).create();
        return controller.get();
    }

    /**
     * Statuses are compared against resource strings, so the test follows whatever text the
     * resources hold.
     */
    private String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void registersWithStoredCredentials() throws Exception {
        start("secret");
        waitFor(() -> statuses.contains(text(R.string.registered)));
        assertTrue(SIPProvider.registered);
        assertTrue(server.bindings.containsKey("100"));
    }

    @Test
    public void registrationIsRenewedWhileUnregistered() throws Exception {
        start("secret");
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        // REGISTER count before clearing the flag; the wait needs both a later REGISTER and the
        // flag set again.
        long before = server.requests.stream().filter(r -> r.startsWith("REGISTER")).count();
        SIPProvider.registered = false;
        waitFor(() -> SIPProvider.registered && server.requests.stream().filter(r -> r.startsWith("REGISTER")).count() > before);
    }

    @Test
    public void networkChangeRegistersAgain() throws Exception {
        start("secret");
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        long before = server.requests.stream().filter(r -> r.startsWith("REGISTER")).count();
        // Sent as a system broadcast through the application, not through LocalBroadcaster.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        waitFor(() -> server.requests.stream().filter(r -> r.startsWith("REGISTER")).count() > before);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        start("wrong");
        waitFor(() -> statuses.contains(text(R.string.failed)));
        assertFalse(SIPProvider.registered);
        // The switch must also hold no binding for 100.
        assertFalse(server.bindings.containsKey("100"));
    }

    @Test
    public void presencePublishedBySecondPartyArrivesByNotify() throws Exception {
        DialerService service = start("secret");
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        SwitchServer.Party bob = new SwitchServer.Party(server, "200", "pw2");
        assertTrue(bob.register());
        // The service subscribes to 200's presence; the wait needs an entry for 200 before Bob
        // publishes.
        service.sipProvider.sendSubscribe("\"Bob\"<200>;", 0, 1, "sub-1");
        waitFor(() -> SIPProvider.presence.containsKey("200"));
        bob.publish("busy", "in a meeting");
        // Element 0 is the status; the full array must then be status and note.
        waitFor(() -> "busy".equals(SIPProvider.presence.get("200")[0]));
        assertArrayEquals(new String[]{"busy", "in a meeting"}, SIPProvider.presence.get("200"));
        bob.close();
    }

    @Test
    public void changeStatusIsPublished() throws Exception {
        start("secret");
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        // The status is written to preferences before the changestatus signal, and idle lets the
        // main-looper work run before the switch is checked for a PUBLISH carrying it.
        UserPrefs.putString("presence_status", "away");
        SignalBus.send("changestatus");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(server.awaitRequest("PUBLISH", "<im:im>away</im:im>"));
    }

    @Test
    public void callWithoutSignallingShowsSyncToast() {
        controller = Robolectric.buildService(DialerService.class).create(); // no credentials: no SIPProvider
        LocalBroadcaster.getInstance(controller.get()).sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra("startcall", "200"));
        shadowOf(Looper.getMainLooper()).idle();
        // The exact toast text is asserted, so any change to the string fails the test.
        assertEquals("App is syncing with server. Please wait a bit.", ShadowToast.getTextOfLatestToast());
    }
}
