/*
 * Opens ChatInfoDetailsActivity for the open chat, passing the static MessageFragment.phoneNumber
 * as KEY_NUMBER and the fragment's photoUri and contactName as CONTACT_IMAGE_PATH and username.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

/** The chat partner's name opens the chat info. */
public final class ChatPersonNameClickListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public ChatPersonNameClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getActivity(), ChatInfoDetailsActivity.class);
        intent.putExtra("KEY_NUMBER", MessageFragment.phoneNumber);
        intent.putExtra("CONTACT_IMAGE_PATH", fragment.photoUri);
        intent.putExtra("username", fragment.contactName);
        fragment.startActivity(intent);
    }
}
