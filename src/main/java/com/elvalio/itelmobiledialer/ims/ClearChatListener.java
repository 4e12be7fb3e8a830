package com.elvalio.itelmobiledialer.ims;

import android.content.DialogInterface;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.AppLog;

import messaging.MessageDatabase;
import repository.ChatRepository;

/**
 * Clears the chat with the info screen's contact: its messages go, and history older than now is
 * not fetched again.
 */
public final class ClearChatListener implements DialogInterface.OnClickListener {
    private final ChatInfoDetailsActivity activity;

    public ClearChatListener(ChatInfoDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MessageDatabase.getInstance(activity).deleteMessagesByNumber(activity.contactNumber);
        ChatRepository.clearChatHistory(activity.contactNumber);
        AppLog.showMessage(activity.getString(R.string.successful));
        dialog.dismiss();
    }
}
