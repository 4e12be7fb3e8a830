/*
 * Starts NewMessageActivity from the held NewChatActivity, with the KEY_IS_BROADCAST_GROUP extra
 * set to true.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/**
 * Opens the new-message screen for a broadcast list (KEY_IS_BROADCAST_GROUP).
 */
public final class BroadcastClickListener implements View.OnClickListener {
    private final NewChatActivity activity;

    public BroadcastClickListener(NewChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Using the activity as the context starts the new screen in the same task, above the
        // new-chat screen.
        activity.startActivity(new Intent(activity, NewMessageActivity.class)
                .putExtra("KEY_IS_BROADCAST_GROUP", true));
    }
}
