/*
 * Covers where SplashScreenActivity sends the user at launch, depending on permissions, stored
 * credentials and the profile flag. Before each test a DialerService instance is created and its
 * binder handed to bindService; tearDown destroys it. launch() builds the splash screen, runs the
 * main looper, and returns the next activity the application started. The tests move from missing
 * permissions, which open the permission screen for a result, through signup and profile update to
 * the dial pad.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import permissions.PermissionUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * Robolectric's application for this test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DialerService> service;

    @Before
    public void bindDialerService() {
        // the host hands the service's binder to bindService, as a device does
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", "9").commit();
        service = Robolectric.buildService(DialerService.class).create();
        // Routes the splash screen's bind for DialerService to this created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                service.get().onBind(new Intent(app, DialerService.class)));
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void grantStartupPermissions() {
        // Grants every permission PermissionUtils lists for startup, so the splash screen skips
        // the permission screen.
        shadowOf(app).grantPermissions(PermissionUtils.getAllStartupPermissions(app));
    }

    private Intent launch() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Navigation is posted to the main looper, so it must idle before the started activity can
        // be read.
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void missingPermissionsOpenThePermissionScreenThenGoOn() {
        // No permissions are granted here, so the splash screen asks for them with a result
        // request.
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(StartupPermissionsActivity.class.getName(), request.intent.getComponent().getClassName());
        // The request code is checked because the result below must come back under the same code.
        assertEquals(11, request.requestCode);

        grantStartupPermissions();
        // Permissions are granted before the OK result is delivered, so the splash screen finds
        // them in place and goes on to signup, as no credentials are stored.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(SignupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutCredentialsTheSignUpScreenOpens() {
        grantStartupPermissions();
        assertEquals(SignupActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withCredentialsButNoProfileTheProfileScreenOpensAndServicesStart() {
        grantStartupPermissions();
        UserPrefs.setUsername("8801711000001");
        UserPrefs.setPassword("secret");
        // Credentials without the profile flag lead to the profile screen.
        assertEquals(ProfileInfoUpdateActivity.class.getName(), launch().getComponent().getClassName());
        Intent service;
        // getNextStartedService pops started services in order; the loop skips others until
        // DialerService, and if none is found it reaches null and the test fails with an
        // exception.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(DialerService.class.getName()));
    }

    @Test
    public void aSignedUpUserGoesToTheDialPad() {
        grantStartupPermissions();
        UserPrefs.setUsername("8801711000001");
        UserPrefs.setPassword("secret");
        // Marks the profile as updated, the last condition for going to the dial pad.
        UserPrefs.prefs.edit().putBoolean("KEY_PROFILE_INFO_UPDATED", true).apply();
        // The flag is static, so it is cleared first and the check below reflects this launch
        // alone.
        SplashScreenActivity.dialpadLaunched = false;
        assertEquals(DialPadActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(SplashScreenActivity.dialpadLaunched);
    }
}
