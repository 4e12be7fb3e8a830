/*
 * Checks the dashboard's contacts tab, which first lists only contacts whose numbers the message
 * database holds as subscribers. It then picks up a contact who registers on the switch while the
 * list is open. After a tap on the all-contacts tab, it lists every contact. Two contacts are
 * inserted, and only the first contact's number is passed to AppUsers.signIn. The loader service
 * that the dashboard requests is created by hand, and every list count is polled with waitFor
 * because loading is asynchronous. tearDown destroys the dialer service kept in the field.
 */
package com.elvalio.itelmobiledialer.home;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.contact.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import app.prefs.UserPrefs;
import messaging.MessageDatabase;
import stubs.SwitchServer;
import testsupport.AppUsers;

/**
 * The contacts tab lists the app users (the contacts that the switch knows), one who joins while it is open too, and all
 * contacts after a tap on its tab.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookFragmentTest {
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void listsTheContactsThatTheSwitchKnowsAsAppUsersThenAllContacts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        DatabaseHandles.writableDatabase.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number) VALUES"
                + " ('+8801711000002', 'Alice', 'k1', '1', '8801711000002'), ('+8801711000003', 'Bob', 'k2', '2', '8801711000003')");
        try (SwitchServer server = new SwitchServer(0)) {
            service = AppUsers.signIn(server, "8801711000002");
            // Confirms the premise: the second contact starts as no subscriber. Otherwise the
            // later count of 2 would prove nothing about joining.
            assertFalse(MessageDatabase.getInstance(context).hasSubscriber("8801711000003"));

            DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            // the loader service that the dashboard starts, as Android would start it
            Intent loader;
            // This loop skips the dashboard's other started services until it reaches the loader's
            // intent. It throws if no such intent was recorded.
            do loader = shadowOf(activity).getNextStartedService();
            while (!loader.getComponent().getClassName().equals(CommonDataLoaderService.class.getName()));
            // Robolectric does not run started services, so the loader is created from the
            // captured intent.
            Robolectric.buildService(CommonDataLoaderService.class, loader).create();
            activity.mViewPager.setCurrentItem(1);
            PhoneBookFragment fragment = activity.contactsFragment;
            waitFor(() -> fragment.adapter.cursor != null);
            // A count of 1 means the list holds only the contact whose number was given to signIn.
            assertEquals(1, fragment.adapter.cursor.getCount());

            // Bob joins the switch while the list is open and shows without a tap
            server.addUser("8801711000003", "pw");
            // Try-with-resources closes the party once its presence has been seen.
            try (SwitchServer.Party bob = new SwitchServer.Party(server, "8801711000003", "pw")) {
                assertTrue(bob.register());
                bob.publish("online", "");
                // Registering and publishing online precede this wait. The wait ensures the
                // database lists the number as a subscriber before the list is checked again.
                waitFor(() -> MessageDatabase.getInstance(context).hasSubscriber("8801711000003"));
            }
            // idleFor runs main-thread tasks scheduled up to 3 seconds ahead, which a plain idle()
            // would leave queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The list now counts both contacts without any tap, because the new subscriber was
            // added.
            waitFor(() -> fragment.adapter.cursor != null && fragment.adapter.cursor.getCount() == 2);

            fragment.allContactsTab.performClick();
            // The all-contacts view also counts 2, which is both inserted rows.
            waitFor(() -> fragment.adapter.cursor != null && fragment.adapter.cursor.getCount() == 2);
        }
    }
}
