package com.elvalio.itelmobiledialer.dialer;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.dialer.listeners.RequestPermissionsRunnable;
import app.dialer.listeners.SplashNavigationRunnable;
import app.dialer.listeners.StartServicesRunnable;
import app.prefs.UserPrefs;

import com.elvalio.itelmobiledialer.service.DialerServiceConnection;

import permissions.PermissionUtils;

/**
 * The launcher: asks for the startup permissions, starts the services for a signed-up user and
 * routes to sign-up, the profile update or the dial pad.
 */
public class SplashScreenActivity extends AppCompatActivity {

    /** Set when the splash opened the dial pad; leaving the dial pad then opens the dashboard. */
    public static boolean dialpadLaunched = false;

    public boolean servicesReady = false;
    public DialerServiceConnection serviceConnection;
    public AccountAuthenticatorResponse authenticatorResponse;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("LOGIN".equals(getIntent().getAction())) {
            authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }
        if (PermissionUtils.getAllStartupPermissions(this).length > 0) {
            handler.post(new RequestPermissionsRunnable(this));
        } else {
            proceed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                proceed();
            } else {
                finish();
            }
        }
    }

    private void proceed() {
        servicesReady = hasCredentials();
        handler.post(new StartServicesRunnable(this));
        handler.post(new SplashNavigationRunnable(this));
    }

    private static boolean hasCredentials() {
        return UserPrefs.getUsername().length() != 0 && UserPrefs.getPassword().length() != 0;
    }

    /**
     * True once the startup permissions are granted and the user has signed up; the sign-up
     * screen opens otherwise.
     */
    public boolean allPermissionsGranted() {
        return PermissionUtils.getAllStartupPermissions(this).length == 0 && hasCredentials();
    }

    /**
     * The services run for a signed-up user: a pending account request from the system's
     * accounts screen gets the user's account.
     */
    public static void onServicesStarted(SplashScreenActivity activity) {
        if (activity.authenticatorResponse != null) {
            Account account = new Account(UserPrefs.getUsername(), activity.getPackageName());
            AccountManager.get(activity).addAccountExplicitly(account, null, null);
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            activity.authenticatorResponse.onResult(result);
            activity.authenticatorResponse = null;
        }
    }

    @Override
    public void onDestroy() {
        if (serviceConnection != null) {
            serviceConnection.unbind();
        }
        super.onDestroy();
    }
}
