/*
 * Follows the path from the dashboard's app-users list to a contact's details screen and checks
 * that screen from end to end. A local SwitchServer and HttpApiServer back a signed-in
 * DialerService. A second party registers and sends two file messages whose bytes the HTTP server
 * holds, and the test waits until both are stored as delivered. The test then creates the loader
 * service that the dashboard asked for, taps the contact's row, and builds the details activity
 * from the captured intent. On that activity it checks the title, number, block label, media,
 * mute, ringtone and favourite star, and tearDown destroys the signed-in service.
 */
package com.elvalio.itelmobiledialer.home;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.Prefs;
import app.prefs.UserPrefs;
import contact.ContactFragmentTest;
import messaging.MessageDatabase;
import stubs.HttpApiServer;
import stubs.SwitchServer;
import testsupport.AppUsers;
import testsupport.Mute;

/**
 * An app user's details open from the app-users list and show his number and the pictures of his chat; mute and
 * ringtone are stored for him as chat info's settings are, the star makes him a favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {
    /**
     * This field is set by AppUsers.signIn during the test and destroyed in tearDown.
     */
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void opensFromTheListShowsNumberMutesAndStars() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        String number = "+8801711000001";
        // Alice of the device's contacts, imported
        Robolectric.setupContentProvider(ContactFragmentTest.Contacts.class, ContactsContract.AUTHORITY);
        // The contact's number keeps its + while processed_number drops it. The later media and
        // mute checks depend on both forms.
        DatabaseHandles.writableDatabase.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number)"
                + " VALUES ('" + number + "', 'Alice', 'k7', '7', '8801711000001')");
        // Port 0 lets each server take a free port. Try-with-resources closes both servers even
        // when an assertion fails.
        try (SwitchServer server = new SwitchServer(0); HttpApiServer http = new HttpApiServer(0)) {
            // The HTTP server accepts user 100 with the same password the app was given above.
            http.passwords.put("100", "secret");
            // commit writes synchronously, unlike apply, so the base URL is stored before the
            // service signs in on the next line.
            context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("base_url", http.baseUrl()).commit();
            service = AppUsers.signIn(server, "8801711000001");
            // Alice sends two pictures in her chat
            SwitchServer.Party alice = new SwitchServer.Party(server, "8801711000001", "pw");
            assertTrue(alice.register());
            // Each file's bytes are put on the HTTP server before the message naming that file is
            // sent.
            for (String name : new String[]{"a.jpg", "b.jpg"}) {
                http.files.put(name, new byte[]{1, 2, 3});
                alice.message("100", "sendFILE:{{{" + name + "}}}");
            }
            alice.close();
            // Blocks until both messages are stored with delivery status 200. The media count of 2
            // checked later depends on this.
            waitFor(() -> DatabaseUtils.queryNumEntries(MessageDatabase.getInstance(context).readDb, "messages", "deliverystatus = 200") == 2);
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            // the loader service that the dashboard starts keeps the app users for the details opener
            Intent loader;
            // The dashboard starts more than one service, so this loop skips intents until it
            // reaches the loader's. If no loader intent is left, getNextStartedService yields null
            // and the loop throws.
            do loader = shadowOf(dashboard).getNextStartedService();
            while (!loader.getComponent().getClassName().equals(CommonDataLoaderService.class.getName()));
            // Robolectric records started services without running them, so the loader is created
            // here from its own intent.
            Robolectric.buildService(CommonDataLoaderService.class, loader).create();
            // Page 1 of the pager holds the contacts fragment read on the next line.
            dashboard.mViewPager.setCurrentItem(1);
            PhoneBookFragment list = dashboard.contactsFragment;
            // The adapter's cursor stays null until the first query has finished.
            waitFor(() -> list.adapter.cursor != null);
            // Tapping the row's main content starts the details activity. Robolectric only records
            // that intent, which is read next.
            list.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mainContent).performClick();
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(ContactDetailsActivity.class.getName(), intent.getComponent().getClassName());

            ActivityController<ContactDetailsActivity> controller = Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup();
            ContactDetailsActivity activity = controller.get();
            // Idling runs work posted during setup before the screen's fields are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Alice", activity.getSupportActionBar().getTitle().toString());
            assertEquals(number, activity.numberView.getText().toString());
            assertEquals(context.getString(R.string.block_this_contact), activity.blockView.getText().toString());
            // the chat's pictures, though the contact holds the number with its +
            assertEquals(2, activity.mediaAdapter.getItemCount());
            activity.mediaRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image).performClick();
            // The intent started by tapping the first picture is used to build the media screen,
            // which must list the same two files.
            MediaDetailsActivity media = Robolectric.buildActivity(MediaDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            assertEquals(2, media.mediaList.getAdapter().getCount());

            activity.muteSwitch.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Mute.chooseFirstDuration picks the dialog's first entry. The check below only needs
            // the deadline to be more than 7 × 3,600,000 = 25,200,000 ms ahead.
            Mute.chooseFirstDuration(dialog);
            // mute and ringtone are kept under the number as chat info's notification settings key it
            long deadline = Prefs.getLong("8801711000001RING_MUTE_STATUS");
            assertTrue(deadline > System.currentTimeMillis() + 7 * 3600000L);
            // The ring and notification mute keys must hold the same deadline.
            assertEquals(deadline, Prefs.getLong("8801711000001NOTIFICATION_MUTE_STATUS"));
            assertFalse(dialog.isShowing());
            assertFalse(activity.muteSwitch.isChecked());
            activity.customToneLayout.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            assertEquals(12, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            Uri tone = Uri.parse("content://media/internal/audio/media/7");
            // The result is delivered by calling onActivityResult directly, with the same code 12
            // and the picked URI in EXTRA_RINGTONE_PICKED_URI.
            activity.onActivityResult(12, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
            assertEquals(tone.toString(), AccountPreferences.getString("8801711000001RINGTONE_URI", ""));

            shadowOf(activity).clickMenuItem(R.id.menuFavourite);
            // The favourite is looked up only after the activity has been paused. The assert
            // therefore checks the stored state after that lifecycle step.
            controller.pause();
            assertNotNull(MessageDatabase.getInstance(context).searchFavourites("Alice"));
        }
    }
}
