/*
 * Closes the data usage settings activity it was built with whenever the attached view is clicked.
 */
package com.elvalio.itelmobiledialer.account;

import android.view.View;

public final class DataUsageFinishClickListener implements View.OnClickListener {
    public final DataUsageSettingsActivity activity;

    public DataUsageFinishClickListener(DataUsageSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
