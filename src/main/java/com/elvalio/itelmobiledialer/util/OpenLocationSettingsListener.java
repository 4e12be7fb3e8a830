package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/** Opens the system location settings. */
public final class OpenLocationSettingsListener implements DialogInterface.OnClickListener {
    private final Context context;

    public OpenLocationSettingsListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
