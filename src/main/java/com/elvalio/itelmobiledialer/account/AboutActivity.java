/*
 * Fills the About screen with the app name and the version read from the package manager.
 */
package com.elvalio.itelmobiledialer.account;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/** The drawer's About item: the app's name and installed version. */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about);
        // Stays empty if the package lookup fails, so the label then shows the format string with
        // an empty version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.tvAboutAppName)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version, version));
    }
}
