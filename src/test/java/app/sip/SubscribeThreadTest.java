/*
 * Runs one end-to-end subscription check. User 200 registers on a local SwitchServer and publishes
 * busy with a note, contacts 200 and 300 are inserted into the app's contacts table, and only then
 * is DialerService created. The test then expects one SUBSCRIBE naming both contacts, a subscriber
 * row for 200 carrying the published presence, none for 300 (which the server does not know), and
 * the subscribe thread to stop. The try-with-resources closes the server even when an assertion
 * fails.
 */
package app.sip;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;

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

/** After registration the app subscribes to its contacts; those the switch knows become app users with their presence. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeThreadTest {

    @Test
    public void contactsAreSubscribedAndTheSwitchUsersAmongThemStoredWithPresence() throws Exception {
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
            MessageDatabase db = MessageDatabase.getInstance(app);
            // The rows go in before the service is created, so they already exist when
            // registration completes.
            db.writeDb.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number) VALUES"
                    + " ('200', 'Bob', 'k200', '1', '200'), ('300', 'Carol', 'k300', '2', '300')");

            ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
            // The published "busy" is expected to be stored as presencestate 2, with the note text
            // unchanged.
            waitFor(() -> DatabaseUtils.queryNumEntries(db.readDb, "subscriber", "number = '200' AND presencestate = 2 AND presencenote = 'At work'") == 1);
            assertArrayEquals(new String[]{"busy", "At work"}, SIPProvider.presence.get("200"));
            assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("SUBSCRIBE")
                    && r.contains("\"Bob\"<200>;") && r.contains("\"Carol\"<300>;")));
            // 300 is a contact but not a switch user, so it must not become a subscriber.
            assertFalse(db.hasSubscriber("300"));
            // the 200 OK removed the entry, so the thread ends instead of resending every 3 s
            waitFor(() -> !service.get().subscribeThread.running);
            service.destroy();
            bob.close();
        }
    }
}
