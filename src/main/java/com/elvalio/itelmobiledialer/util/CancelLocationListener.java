package com.elvalio.itelmobiledialer.util;

import android.content.DialogInterface;

/** "Never mind" on the location-settings dialog: closes it. */
public final class CancelLocationListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
