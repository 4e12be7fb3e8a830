package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Opens the new-message screen, where the members of a new group are picked.
 */
public final class NewGroupClickListener implements View.OnClickListener {
    private final NewChatActivity activity;

    public NewGroupClickListener(NewChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, NewMessageActivity.class));
    }
}
