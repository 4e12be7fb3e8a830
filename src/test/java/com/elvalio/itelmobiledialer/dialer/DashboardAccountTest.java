/*
 * Checks the dashboard's drawer actions and its profile picture against a local HttpApiServer that
 * knows user 100. It covers logout, account deletion, downloading the user's own picture, the
 * default picture when the server has none, and the About screen. setUp writes the server's
 * base_url into the MobileDialer prefs. openDashboard binds the dashboard to the running
 * DialerService and delivers its start command, so each test sees the dashboard as it is after a
 * normal launch.
 */
package com.elvalio.itelmobiledialer.dialer;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AboutActivity;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.prefs.UserPrefs;
import stubs.HttpApiServer;

/** Logout and delete account from the drawer, the dashboard's own picture fetch, the drawer's About. */
@RunWith(RobolectricTestRunner.class)
public class DashboardAccountTest {
    private HttpApiServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<DialerService> service;

    @Before
    public void setUp() throws Exception {
        server = new HttpApiServer(0);
        server.passwords.put("100", "secret");
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", "9")
                .putString("base_url", server.baseUrl()).commit();
        // as in the session of sign-up: the service runs before the user is stored
        service = Robolectric.buildService(DialerService.class).create();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.close();
    }

    private ActivityController<DashboardActivity> openDashboard() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DialerService.class), service.get().onBind(new Intent(context, DialerService.class)));
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        service.startCommand(0, 1); // the dashboard's startService, as the system delivers it
        return dashboard;
    }

    @Test
    public void logoutClearsTheLoginAndRestarts() {
        DashboardActivity activity = openDashboard().get();
        activity.logoutLayout.performClick();
        // Up to 600 ms of delayed main-looper work runs before the confirmation dialog is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Logout must leave an empty stored username and restart at the splash, finishing the
        // dashboard.
        assertEquals("", UserPrefs.getUsername());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteAccountTurnsForwardingOffAndDeletesTheUser() throws Exception {
        DashboardActivity activity = openDashboard().get();
        activity.deleteAccountLayout.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion counts as done once the server has dropped the password for 100 and the
        // dashboard is finishing. By then forwarding for 100 must be off on the server and the
        // progress dialog closed.
        waitFor(() -> !server.passwords.containsKey("100") && activity.isFinishing());
        assertEquals(Boolean.FALSE, server.forwarding.get("100"));
        assertFalse(activity.mProgressDialog.isShowing());
        assertEquals("", UserPrefs.getUsername());
    }

    @Test
    public void dashboardDownloadsTheOwnPicture() throws Exception {
        // Three known bytes let the downloaded file be compared byte for byte.
        server.pictures.put("100", new byte[]{1, 2, 3});
        // The test expects the user's own picture to be saved where getProfilePictureFile points
        // with a null second argument.
        File own = FileTransferTask.getProfilePictureFile(context, null);
        openDashboard();
        // Runs up to 2 s of delayed main-looper work before waiting for the file to reach 3 bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> own.length() == 3);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(own.toPath()));
    }

    /**
     * NATIVE graphics give bitmaps real pixels, so sameAs compares the decoded images.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void userWithoutPictureSeesTheDefaultOne() throws Exception {
        ActivityController<DashboardActivity> dashboard = openDashboard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File own = FileTransferTask.getProfilePictureFile(context, null);
        waitFor(own::exists); // the server has none: the download leaves the file empty
        // Pausing and resuming makes the dashboard load its picture again, now that the empty file
        // exists.
        dashboard.pause().resume();
        Bitmap shown = ((RoundedBitmapDrawable) dashboard.get().profileImage.getDrawable()).getBitmap();
        // The drawn bitmap must match the decoded person drawable pixel for pixel.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(context.getResources(), R.drawable.person)));
    }

    @Test
    public void aboutShowsTheVersion() {
        DashboardActivity activity = openDashboard().get();
        activity.aboutLayout.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The About screen, opened from the intent the dashboard started, must show "Version 1.0".
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tvAboutVersion)).getText().toString());
    }
}
