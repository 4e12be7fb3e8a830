/*
 * Blocks a contact through AddToBlockContactActivity, sees it on the server and in
 * BlockedContactActivity, unblocks it with a tap, then blocks a number that is not a contact from
 * its chat info. The test writes contact Alice into the contacts table, signs in through AppUsers
 * with a SwitchServer, and keeps that server and the service controller in fields so tearDown can
 * release both. Each step waits for the server's blocked set or the fragment's number list to
 * change before acting again.
 */
package com.elvalio.itelmobiledialer.home;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;
import com.elvalio.itelmobiledialer.home.blocklist.AddToBlockContactActivity;
import com.elvalio.itelmobiledialer.home.blocklist.BlockedContactActivity;
import com.elvalio.itelmobiledialer.ims.ChatInfoDetailsActivity;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import app.prefs.DataCache;
import app.prefs.UserPrefs;
import blockedcontacts.BlockedContactFragment;
import stubs.SwitchServer;
import testsupport.AppUsers;

/** A contact picked on the add screen is blocked on the switch, listed as blocked, and a tap unblocks it; a blocked non-contact is known as blocked. */
@RunWith(RobolectricTestRunner.class)
public class BlockedContactActivityTest {
    /**
     * Created in the test and closed by tearDown, after the service is destroyed.
     */
    private SwitchServer server;
    private ServiceController<DialerService> controller;

    @After
    public void tearDown() {
        controller.destroy();
        server.close();
    }

    @Test
    public void addToBlockListThenUnblock() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        // Alice is the only contact row, so position 0 in the picker below is her.
        DatabaseHandles.writableDatabase.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number)"
                + " VALUES ('+8801711000002', 'Alice', 'k1', '1', '8801711000002')");
        server = new SwitchServer(0);
        controller = AppUsers.signIn(server, "8801711000002");

        // an earlier add screen still stands behind, stopped with its state saved
        Robolectric.buildActivity(AddToBlockContactActivity.class).setup().pause().saveInstanceState(new android.os.Bundle()).stop();
        AddToBlockContactActivity add = Robolectric.buildActivity(AddToBlockContactActivity.class).setup().get();
        ContactSelectionFragment picker = add.contactFragment;
        // Picks the first contact, then the button and the dialog's positive button confirm the
        // block.
        picker.getListView().performItemClick(null, 0, 0);
        add.fab.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getOrDefault treats a missing entry for 100 as an empty set, so the poll does not throw
        // before the first block arrives.
        waitFor(() -> server.blocked.getOrDefault("100", Set.of()).contains("8801711000002"));

        BlockedContactActivity blocked = Robolectric.buildActivity(BlockedContactActivity.class).setup().get();
        BlockedContactFragment list = blocked.blockedFragment;
        // The list loads in the background, so the test waits for the number before tapping it.
        waitFor(() -> list.numbers.contains("8801711000002"));
        list.getListView().performItemClick(null, 0, 0);
        waitFor(() -> list.numbers.isEmpty());
        // A tap on the listed number removes it both from the fragment's list and from the
        // server's set for 100.
        assertTrue(server.blocked.get("100").isEmpty());

        // a number that is no contact, blocked from its chat info, is in the blocked set that the lists read
        ServiceController<CommonDataLoaderService> loader = Robolectric.buildService(CommonDataLoaderService.class).create();
        Robolectric.buildActivity(ChatInfoDetailsActivity.class, new Intent(context, ChatInfoDetailsActivity.class)
                .putExtra("KEY_NUMBER", "8801711000003")).setup().get().blockLabel.performClick();
        waitFor(() -> DataCache.keySet.contains("8801711000003"));
        loader.destroy();
    }

}
