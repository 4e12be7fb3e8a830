/*
 * Drives DashboardActivity under Robolectric against a local SwitchServer. open() stores the
 * server's address, signs in user 100, creates DialerService and hands its binder to bindService,
 * then builds the activity and waits until the server holds a binding for 100. Each test then acts
 * as a second party or sets server values before opening, and polls until the dashboard reacts:
 * badges after a message and a cancelled call, then balance, update dialog and key request, then
 * the three-tab pager and its dial-pad button. The service controller lives in a field so tearDown
 * can destroy it, which needs open() to have run first.
 */
package com.elvalio.itelmobiledialer.dialer;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.prefs.UserPrefs;
import stubs.SwitchServer;

/** The dashboard opens with its chats, contacts and calls tabs on one pager; badges, balance and the switch's settings. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Set only by open(); tearDown calls destroy on it, so a test that never reaches open() leaves
     * it null and tearDown throws.
     */
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        // Ends the service built in open() so it does not outlive the test that created it.
        service.destroy();
    }

    /** The dashboard of user 100, signed in with the switch stand-in. */
    private DashboardActivity open(SwitchServer server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // User 100 is added here on every open; tests that need a second user add it before
        // calling open().
        server.addUser("100", "secret");
        // commit() writes at once rather than later, so address and port are stored before the
        // user data and the service are set up below; the port comes from server.port(), not the 0
        // passed to the constructor.
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        // Runs only after username and password are stored, so it sees user 100's credentials.
        BaseApplication.initUserData(context);
        service = Robolectric.buildService(DialerService.class).create();
        // Without this mapping Robolectric's bindService would not reach a real service; it routes
        // a bind for DialerService's component to the binder this created instance returns.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DialerService.class), service.get().onBind(new Intent(context, DialerService.class)));
        // setup() takes the activity through create, start and resume, so its bind to the service
        // happens here.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Returning before the server holds a binding for 100 would let a test send to a user the
        // server cannot yet reach.
        waitFor(() -> server.bindings.containsKey("100"));
        return activity;
    }

    @Test
    public void messageAndMissedCallRaiseTheBadgesWhileOpen() throws Exception {
        try (SwitchServer server = new SwitchServer(0)) {
            // Added before open() so the second party can register once the dashboard is up.
            server.addUser("200", "pw2");
            DashboardActivity activity = open(server);
            SwitchServer.Party bob = new SwitchServer.Party(server, "200", "pw2");
            // register() reports success as a boolean; the test stops here if the server refused
            // it.
            assertTrue(bob.register());
            bob.message("100", "hello");
            // Waits for both the visible badge and one item in the chat list, so the message has
            // reached the list as well as the counter.
            waitFor(() -> activity.chatsBadge.getVisibility() == View.VISIBLE && activity.chatListFragment.adapter.getItemCount() == 1);
            assertEquals("1", activity.chatsBadge.getText().toString());
            bob.call("100");
            // The CANCEL is sent only once the incoming call exists on the app side; sent earlier,
            // it would find no dialog to end.
            waitFor(() -> SIPProvider.activeCall != null);
            bob.inDialog("CANCEL");
            // A call cancelled before it is answered raises the calls badge, here to "1".
            waitFor(() -> activity.callsBadge.getVisibility() == View.VISIBLE);
            assertEquals("1", activity.callsBadge.getText().toString());
            bob.close();
        }
    }

    @Test
    public void switchSettingsBringBalanceUpdatePromptAndKeyRequests() throws Exception {
        try (SwitchServer server = new SwitchServer(0)) {
            server.addUser("200", "pw2");
            // These server values are in place before open(), so the sign-in already carries them.
            server.settings.put("Dialer-Version", "99.0");
            server.settings.put("E2E-Support", "1");
            server.balances.put("100", "12.50");
            DashboardActivity activity = open(server);
            // contains() rather than equals(), so any text around the amount does not matter.
            waitFor(() -> activity.balanceText.getText().toString().contains("12.50"));
            waitFor(() -> activity.updateDialog2 != null && activity.updateDialog2.isShowing());
            // Opens a chat with 200 through the extra named by its full key; the test then expects
            // the app to ask the server for 200's key.
            Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra(
                    "com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "200")).setup();
            // server.keys gains an entry for 200 once that request reaches the server.
            waitFor(() -> server.keys.containsKey("200"));
        }
    }

    @Test
    public void opensWithThreeTabs() throws Exception {
        try (SwitchServer server = new SwitchServer(0)) {
            DashboardActivity activity = open(server);
            // Tab count and pager page count are both checked, so tabs and pages must stay in
            // step.
            assertEquals(3, activity.mTabLayout.getTabCount());
            assertEquals(3, activity.mViewPager.getAdapter().getCount());
            assertEquals(activity.getString(R.string.contacts),
                    ((TextView) activity.contactsTab.getCustomView().findViewById(R.id.tvTabLabel)).getText().toString());
            // The tab layout follows the pager only after the main looper runs its posted work,
            // hence the idle before reading the selected tab.
            activity.mViewPager.setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, activity.mTabLayout.getSelectedTabPosition());

            // the calls tab's dial-pad button shows its word and opens the dial pad
            activity.mViewPager.setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            // On page 2 the dial-pad layout is shown, and its first child holds the dialPad word.
            assertEquals(View.VISIBLE, activity.dialpadLayout.getVisibility());
            assertEquals(activity.getString(R.string.dialPad), ((TextView) activity.dialpadLayout.getChildAt(0)).getText().toString());
            activity.dialpadLayout.performClick();
            // The click is expected to start DialPadActivity, read from the shadow's record of
            // started activities.
            assertEquals(DialPadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
