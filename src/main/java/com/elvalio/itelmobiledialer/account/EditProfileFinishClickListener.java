/*
 * Closes the edit profile activity it was built with whenever the attached view is clicked.
 */
package com.elvalio.itelmobiledialer.account;

import android.view.View;

public final class EditProfileFinishClickListener implements View.OnClickListener {
    public final EditProfileActivity activity;

    public EditProfileFinishClickListener(EditProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
