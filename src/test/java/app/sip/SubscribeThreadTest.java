package app.sip;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


import app.prefs.UserPrefs;
import messaging.MessageDatabase;
import stubs.SwitchServer;

/** J12: after registration the app subscribes to the stored app users and gets their presence. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeThreadTest {

    @Test
    public void storedAppUserIsSubscribedAndHisPresenceArrives() throws Exception {
        try (SwitchServer server = new SwitchServer(0)) {
            server.addUser("100", "secret");
            server.addUser("200", "pw2");
            SwitchServer.Party bob = new SwitchServer.Party(server, "200", "pw2");
            assertTrue(bob.register());
            bob.publish("busy", "At work");
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
            UserPrefs.setUsername("100");
            UserPrefs.setPassword("secret");
            com.elvalio.itelmobiledialer.util.BaseApplication.initUserData(app);
            ContentValues row = new ContentValues();
            row.put("number", "200");
            row.put("name", "Bob");
            row.put("lookup_key", "k200");
            MessageDatabase.getInstance(app).writeDb.insert("subscriber", null, row);

            ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
            waitFor(() -> SIPProvider.presence.containsKey("200"));
            assertEquals("busy", SIPProvider.presence.get("200")[0]);
            assertEquals("At work", SIPProvider.presence.get("200")[1]);
            assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("SUBSCRIBE")
                    && r.contains("X-iTelSwitchPlusAdditionalToList: \"Bob\"<200>;")));
            // the 200 OK removed the entry, so the thread ends instead of resending every 3 s
            waitFor(() -> !service.get().subscribeThread.running);
            service.destroy();
            bob.close();
        }
    }
}
