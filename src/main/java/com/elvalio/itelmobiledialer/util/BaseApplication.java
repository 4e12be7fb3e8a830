package com.elvalio.itelmobiledialer.util;

import android.app.Application;
import android.content.Context;

import java.lang.ref.SoftReference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.LanguagePrefs;
import app.prefs.Prefs;
import app.prefs.UserPrefs;
import messaging.MessageDatabase;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.xdatabase.BlockListDao;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;
import com.elvalio.itelmobiledialer.xdatabase.LoggedDatabase;
import com.elvalio.itelmobiledialer.xdatabase.LoggedDatabaseHandles;
import com.elvalio.itelmobiledialer.xdatabase.XReloader;
import com.elvalio.itelmobiledialer.xdatabase.XUriChangeNotifier;

import com.google.android.gms.measurement.internal.SignalBus;

import timber.log.Timber;

/**
 * The Application: sets up the preference stores and the context holder before any screen runs.
 */
public class BaseApplication extends Application {

    /** Scrambles the stored password together with the username (UserPrefs). */
    public static String encryptionKey;

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        AppConfig.getInstance().context = getApplicationContext();
        SignalBus.broadcastManager = LocalBroadcastManager.getInstance(this);
        encryptionKey = getPackageName();
        UserPrefs.prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        LanguagePrefs.prefs = UserPrefs.prefs;
        initUserData(this);
    }

    /**
     * Opens the stores that belong to the signed-in user. Runs at start and again once sign-up
     * has stored the credentials.
     */
    public static void initUserData(Context context) {
        // signed in from here on, as long as stored credentials exist (UserPrefs.isLoggedIn)
        UserPrefs.loggedIn = true;
        Prefs.init(context);
        AccountPreferences.initDefaults(context);
        MessageDatabase.initInstance(context);
        if (MessageDatabase.instance != null) {
            DatabaseHandles.initDatabases();
            LoggedDatabase.initDatabases();
            LoggedDatabaseHandles.initDatabases();
            BlockListDao.initDatabases();
            XUriChangeNotifier.init();
        }
        XReloader.contextRef = new SoftReference<>(context.getApplicationContext());
    }
}
