/*
 * Base activity that sets the app language before its context attaches, keeps static visible and
 * alive flags and closes itself when a local exit broadcast arrives. attachBaseContext resolves a
 * language index once, from the saved preference, then from the handset language, then falling
 * back to 0. It then either wraps the context (Android N and up) or updates the app resources
 * (below N). onCreate registers exitReceiver, applies the language, finishes when no credentials
 * are saved, sets the flags and marks the dialer open. onDestroy unregisters the receiver. The
 * class can also show a mandatory update dialog whose update button opens the store page.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import broadcast.LocalBroadcaster;
import lifecycle.BinderConfig;
import app.locale.LanguageState;
import app.locale.LocaleContextWrapper;
import app.locale.LocaleHelper;
import app.prefs.Prefs;
import app.prefs.UserPrefs;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.Locale;

import timber.log.Timber;

/**
 * BaseActivity class in which the localization will be updated and saved to preferences
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every subclass instance: set true in onCreate and onResume, and
     * false in onPause and onStop.
     */
    public static boolean visible = false;
    public Handler mainHandler;
    /**
     * Static and shared, set true in onCreate and false in onDestroy, so destroying any one
     * activity clears it.
     */
    public static boolean alive = false;
    /**
     * Kept so that a later showMandatoryUpdateDialog call can dismiss a dialog that is still
     * showing before it builds a new one.
     */
    public AlertDialog updateDialog;

    /**
     * Builds an ActivityBinder around this activity; the binder instance is not stored in any
     * field here.
     */
    public BaseActivity() {
        BinderConfig binderConfig = new BinderConfig();
        new ActivityBinder<>(this, binderConfig);
    }

    /**
     * Registered in onCreate for the "com.elvalio.itelmobiledialer.exitintent" action and
     * unregistered in onDestroy; it checks only for the "exit" key, not its value.
     */
    public BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("exit")) {
                    // Stops ContactManagerService before finishing, so the service does not
                    // outlive the exit request.
                    stopService(new Intent(getApplicationContext(), ContactManagerService.class));
                    finish();
                }
            }
        }
    };

    /**
     * Tries the market: scheme first; if no installed app handles it, the same package id is
     * opened as a web store URL instead.
     */
    public final void openMarketPage(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }

    public final void showMandatoryUpdateDialog() {
        // Dismisses any dialog already on screen so that two update dialogs are never stacked.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialogue_update_dialer_mandatory, null);

        alertDialogBuilder.setView(dialogView);
        Button doUpdateButton = dialogView.findViewById(R.id.update_button);
        Button doNotUpdateButton = dialogView.findViewById(R.id.dont_update_button);

        // The layout's default message stays in place unless the configured reason has a length
        // above zero.
        if (SIPProvider.getConfig().mandatoryUpdateReason.length>0) {
            TextView mandatoryUpdateReason = dialogView.findViewById(R.id.message);
            mandatoryUpdateReason.setText(SIPProvider.getConfig().mandatoryUpdateReason.toString());
        }

        updateDialog = alertDialogBuilder.create();
        // With outside touch and back cancelling both turned off below, only the two buttons can
        // close this dialog.
        updateDialog.setCanceledOnTouchOutside(false);
        doUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The configured autoUpdateUrl is passed as the package name, so it is appended
                // after "id=" in either store URL.
                openMarketPage(SIPProvider.getConfig().autoUpdateUrl.toString());
                updateDialog.dismiss();
            }
        });
        doNotUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });
        updateDialog.setCancelable(false);
        updateDialog.show();
    }

    /**
     * Runs before onCreate, so the language is already fixed when the activity's resources are
     * first read.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        try {
            // The index is resolved only while the static LanguageState.currentLanguage is still
            // -1, so later activities reuse the resolved value.
            if (LanguageState.currentLanguage == -1) {
                LanguageState.currentLanguage = Prefs.getInt("LANGUAGE_ISO_POSITION", -1);
                String isoIndex = "isoIndex = " + LanguageState.currentLanguage;
                if (isoIndex != null) {
                    Timber.i(isoIndex);
                } else {
                    Timber.i("no data send on logger");
                }
                // No saved index, so the handset's language code is compared against the
                // LanguageISO array instead.
                if (LanguageState.currentLanguage == -1) {
                    String handsetLanguageISO = AppConfig.getInstance().context.getResources().getConfiguration().locale.getLanguage();
                    String handsetLanguageISO2 = "handsetLanguageISO = " + handsetLanguageISO;
                    if (handsetLanguageISO2 != null) {
                        Timber.i(handsetLanguageISO2);
                    } else {
                        Timber.i("no data send on logger");
                    }
                    String[] languageISO = AppConfig.getInstance().context.getResources().getStringArray(R.array.LanguageISO);

                    // This is a linear scan in which the first case-insensitive match wins and is
                    // saved; for example, a handset language "en" with LanguageISO {"bn","en"}
                    // stores index 1.
                    for (int i = 0; i < languageISO.length; ++i) {
                        String logStr = "i = " + i + " languageISO[i] = " + languageISO[i] + " vs handsetLanguageISO = " + handsetLanguageISO;
                        if (logStr != null) {
                            Timber.i(logStr);
                        } else {
                            Timber.i("no data send on logger");
                        }

                        if (languageISO[i].equalsIgnoreCase(handsetLanguageISO)) {
                            LanguageState.currentLanguage = i;
                            Prefs.putInt("LANGUAGE_ISO_POSITION", i);
                            break;
                        }
                    }
                }

                // When neither the preference nor the handset gives a match, index 0 is used, but
                // it is not saved.
                if (LanguageState.currentLanguage == -1) {
                    Timber.i("isoIndex is -1");
                    LanguageState.currentLanguage = 0;
                }
            }

            // Below Android N, the app-wide Resources get a locale built from the LanguageISO and
            // CountryISO entries at the same index, so the two arrays must line up.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Resources resources = AppConfig.getInstance().context.getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = new Locale(AppConfig.getInstance().context.getResources().getStringArray(R.array.LanguageISO)[LanguageState.currentLanguage], AppConfig.getInstance().context.getResources().getStringArray(R.array.CountryISO)[LanguageState.currentLanguage]);
                resources.updateConfiguration(configuration, dm);
            }
        } catch (Exception e) {
            Timber.e("Exception",e);
            e.printStackTrace();
        }

        String languageISO = AppConfig.getInstance().context.getResources().getStringArray(R.array.LanguageISO)[LanguageState.currentLanguage];
        // On N and up, the default Locale is set from the language code alone, and a configuration
        // context derived from newBase is attached through LocaleContextWrapper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = new Locale(languageISO);
            Locale.setDefault(locale);

            Resources resources = newBase.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.setLocale(locale);

            Context context = newBase.createConfigurationContext(configuration);

            super.attachBaseContext(new LocaleContextWrapper(context));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onResume posts to it, and onResume always runs after onCreate.
        mainHandler = new Handler(getMainLooper());
        LocalBroadcaster.getInstance(this).registerReceiver(exitReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.exitintent"));

        LocaleHelper.applyLanguage(this.getBaseContext());
        String savedUsername = UserPrefs.getUsername();
        String savedPassword = UserPrefs.getPassword();
        // Both the saved username and the saved password must be non-empty.
        boolean credentialsAvailable = savedUsername.length() != 0 && savedPassword.length() != 0;

        if (!credentialsAvailable) {
            // finish() does not return early, so the flags and the preference below are still set
            // for a finishing activity.
            finish();
        }
        BaseActivity.visible = true;
        BaseActivity.alive = true;

        SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // Marks the dialer as open in the "MobileDialer" preferences; this class never writes it
        // back to false.
        prefs.edit().putBoolean("DIALER_OPEN", true).apply();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so that no exit broadcast reaches an activity that
        // is being destroyed.
        LocalBroadcaster.getInstance(this).unregisterReceiver(exitReceiver);
        super.onDestroy();
        BaseActivity.alive = false;
        Timber.d("onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseActivity.visible = false;
        Timber.d("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // ResumeTask is posted rather than run, so it executes on the main looper after onResume
        // has returned.
        mainHandler.post(new ResumeTask(this));
        BaseActivity.visible = true;
        Timber.d("onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        BaseActivity.visible = false;
        Timber.d("onStop");
    }
}
