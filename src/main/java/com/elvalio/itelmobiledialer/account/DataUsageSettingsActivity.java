/*
 * Each of the two rows opens a multi-choice dialog over the four media types, filled from and
 * saved to AccountPreferences under that row's own key.
 */
package com.elvalio.itelmobiledialer.account;

import android.app.AlertDialog;
import android.os.Bundle;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/** Which media (image, audio, video, document) download by themselves on mobile data and on Wi-Fi. */
public class DataUsageSettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_usage_settings_layout);
        findViewById(R.id.ivClose).setOnClickListener(new DataUsageFinishClickListener(this));
        findViewById(R.id.tvMobileData).setOnClickListener(v -> choose("MEDIA_ON_MOBILE_DATA"));
        findViewById(R.id.tvWifiData).setOnClickListener(v -> choose("MEDIA_ON_WIFI_DATA"));
    }

    private void choose(String key) {
        // The stored "<key>Size" sets how many flags are read, from "<key>Index0" on; for
        // MEDIA_ON_WIFI_DATA that is MEDIA_ON_WIFI_DATASize and MEDIA_ON_WIFI_DATAIndex0.
        boolean[] checked = new boolean[AccountPreferences.getInt(key + "Size")];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = AccountPreferences.getBoolean(key + "Index" + i);
        }
        String[] media = {getString(R.string.image), getString(R.string.audio), getString(R.string.video), getString(R.string.document)};
        // Ticks change only the local array; OK saves the whole array under key, and closing the
        // dialog any other way saves nothing.
        new AlertDialog.Builder(this).setMultiChoiceItems(media, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> AccountPreferences.putBooleanArray(checked, key)).show();
    }
}
