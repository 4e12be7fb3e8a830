package app.model.slot;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.google.android.gms.measurement.internal.BlockListQueries;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Set;

import app.prefs.UserPrefs;
import stubs.SwitchServer;

/** Block and unblock go to the switch stand-in and its list comes back into the block table. */
@RunWith(RobolectricTestRunner.class)
public class BlockListManagerTest {
    private SwitchServer server;
    private ServiceController<DialerService> controller;

    @Before
    public void setUp() throws Exception {
        server = new SwitchServer(0);
        server.addUser("100", "secret");
        Context context = RuntimeEnvironment.getApplication();
        // The switch address is read from the MobileDialer prefs. The server binds with 0, so its
        // actual port is read back with port() and written there before the service starts.
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        controller = Robolectric.buildService(DialerService.class).create();
        // Both sides must agree before any test runs: the app flag SIPProvider.registered and the
        // server's binding for user 100.
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
    }

    @Test
    public void blockAndUnblockReachTheSwitchAndTheBlockTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BlockListManager.BlockBroadcaster.sendBlockBroadcast(context, "8801711000002");
        waitFor(() -> server.blocked.getOrDefault("100", Set.of()).contains("8801711000002"));
        waitFor(() -> BlockListQueries.isBlocked("8801711000002"));

        BlockListManager.BlockBroadcaster.sendUnblockBroadcast(context, "8801711000002");
        waitFor(() -> !BlockListQueries.isBlocked("8801711000002"));
        // This is a plain assert, not a wait. The server's set for 100 is checked only after the
        // local table has cleared.
        assertFalse(server.blocked.get("100").contains("8801711000002"));
    }
}
