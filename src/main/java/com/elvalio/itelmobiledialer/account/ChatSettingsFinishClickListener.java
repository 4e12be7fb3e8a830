/*
 * Closes the chat settings activity it was built with whenever the attached view is clicked.
 */
package com.elvalio.itelmobiledialer.account;

import android.view.View;

public final class ChatSettingsFinishClickListener implements View.OnClickListener {
    public final ChatSettingsActivity activity;

    public ChatSettingsFinishClickListener(ChatSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
