/*
 * Exercises four settings flows against the real app. The shared setUp stores user 100 and the
 * address of a local SwitchServer but starts no service. Tests that need DialerService create it
 * themselves, and tearDown destroys it only if one was made. Privacy and name changes are checked
 * both in local storage and on the server side (SwitchServer's privacyChanges, or an
 * HttpApiServer's password table). Language and clear-data are checked through the
 * SplashScreenActivity start that Robolectric records.
 */
package com.elvalio.itelmobiledialer.account;

import static org.junit.Assert.assertEquals;
import static testsupport.Await.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.privacy.AccountPrivacyActivity;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import api.ProfileApi;
import app.prefs.UserPrefs;
import messaging.MessageDatabase;
import stubs.HttpApiServer;
import stubs.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SwitchServer server;
    private ServiceController<DialerService> service;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new SwitchServer(0);
        server.addUser("100", "secret");
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
        UserPrefs.putString("username", "100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.close();
    }

    @Test
    public void privacyChangeIsStoredAndReachesTheSwitch() throws Exception {
        service = Robolectric.buildService(DialerService.class).create();
        // Polls for up to 100 × 50 ms = 5 s and idles the main looper on each pass, so callbacks
        // that registration posts there can run. Without the idle they would stay queued on
        // Robolectric's paused looper.
        for (int i = 0; i < 100 && !(SIPProvider.registered && server.bindings.containsKey("100")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AccountPrivacyActivity activity = Robolectric.buildActivity(AccountPrivacyActivity.class).setup().get();
        activity.findViewById(R.id.tvStatusPrivacy).performClick();
        // Item 2 of the privacy dialog is expected to store 2 under STATUS_PRIVACY and to show the
        // "nobody" label.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(2, AccountPreferences.getInt("STATUS_PRIVACY"));
        assertEquals(activity.getString(R.string.nobody), ((TextView) activity.findViewById(R.id.tvStatusPrivacy)).getText().toString());
        // Waits up to 100 × 50 ms for the server to record a change; the first entry must name
        // user 100.
        for (int i = 0; i < 100 && server.privacyChanges.isEmpty(); i++) Thread.sleep(50);
        assertEquals("100", server.privacyChanges.get(0));
    }

    /** An edited name is kept once the server takes it; one that the server refuses leaves the stored name. */
    @Test
    public void editedNameIsKeptOnlyWhenTheServerTakesIt() throws Exception {
        try (HttpApiServer http = new HttpApiServer(0)) {
            http.passwords.put("100", "secret");
            // Profile calls go to the local HttpApiServer, which accepts user 100 while its stored
            // password is "secret".
            ProfileApi.baseUrl = http.baseUrl() + "/profilePictureHandler.do";
            EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
            activity.nameField.setText("Ann");
            activity.findViewById(R.id.bSave).performClick();
            waitFor(() -> "Ann".equals(UserPrefs.getFullName()));

            // Changing the server-side password makes the next save fail, and the screen reports
            // this with the error_profile_operation_failed toast.
            http.passwords.put("100", "changed elsewhere");
            activity.nameField.setText("Bea");
            activity.findViewById(R.id.bSave).performClick();
            waitFor(() -> activity.getString(R.string.error_profile_operation_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Ann", UserPrefs.getFullName());
        }
    }

    @Test
    public void chosenLanguageAppliesAfterRestart() {
        Context context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(DialerService.class).create();
        // Robolectric hands this binder to any bindService for DialerService, so the dashboard
        // binds to the service created above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(context, DialerService.class),
                service.get().onBind(new Intent(context, DialerService.class)));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.languageLayout.performClick();
        // Lets up to 600 ms of delayed main-looper work run before the language dialog is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Item 1 is the choice expected to give Russian. The positive button confirms it, and the
        // dashboard restarts at the splash.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // A freshly built activity must report "ru" as its first locale, which shows the choice
        // outlives the restart.
        assertEquals("ru", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void clearDataEmptiesTheDatabaseAndRestartsAtTheSplash() {
        MessageDatabase db = MessageDatabase.getInstance(RuntimeEnvironment.getApplication());
        // One message row is inserted so that the zero count afterwards proves the table was
        // emptied.
        db.writeDb.execSQL("INSERT INTO messages(callerid, number, messagecontent, date, received) VALUES ('m1', '200', 'hi', 1, 1)");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.tvClearData).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DatabaseUtils.queryNumEntries(MessageDatabase.getInstance(activity).readDb, "messages"));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
