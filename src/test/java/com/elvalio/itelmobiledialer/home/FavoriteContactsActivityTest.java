/*
 * Inserts one starred contact and one unstarred contact, then opens the favourites screen with
 * DialerService pointed at a local HttpApiServer. It waits until the list shows the single
 * favourite and until the server holds a profile for user 100. It then removes that row through
 * the confirmation dialog and checks that the empty-list view appears. The server field lets
 * tearDown close the server.
 */
package com.elvalio.itelmobiledialer.home;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import app.prefs.UserPrefs;
import stubs.HttpApiServer;

/** The favourites list shows the starred contacts; a swipe removes one after the dialog. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteContactsActivityTest {
    private HttpApiServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listsFavouritesAndSwipeRemovesOne() throws Exception {
        server = new HttpApiServer(0);
        server.passwords.put("100", "secret");
        // DialerService.baseUrl is a static field. It is set here, before the activity is built,
        // so requests go to the local server.
        DialerService.baseUrl = server.baseUrl();
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        // is_favourite is 1 for the first row and 0 for the second, so a count of 1 means only the
        // starred contact is listed.
        DatabaseHandles.writableDatabase.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number, is_favourite)"
                + " VALUES ('+8801711000002', 'Alice', 'k1', '1', '8801711000002', 1), ('+8801711000003', 'Bob', 'k2', '2', '8801711000003', 0)");

        FavoriteContactsActivity activity = Robolectric.buildActivity(FavoriteContactsActivity.class).setup().get();
        FavoriteContactsFragment fragment = activity.contactsFragment;
        // The list loads asynchronously, so its count is polled rather than read once.
        waitFor(() -> fragment.adapter.getItemCount() == 1);
        waitFor(() -> server.profiles.containsKey("100")); // the type-4 request passed the stand-in's login

        // remove(0) is followed by a click on the dialog's positive button. The count dropping to
        // zero is only awaited after that confirmation.
        fragment.adapter.remove(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> fragment.adapter.getItemCount() == 0);
        // With no favourites left, the empty-list holder must be visible.
        assertEquals(View.VISIBLE, fragment.emptyListHolder.getVisibility());
    }

}
