/*
 * Chat button on the keypad. With a number typed, it opens a chat with that number; with the field
 * empty, it opens the chat list instead.
 */
package app.dialer.listeners;

import android.text.TextUtils;
import android.view.View;

import com.elvalio.itelmobiledialer.util.ChatUtil;

public final class KeyPadFragmentChatClickListener implements View.OnClickListener {

    public final KeyPadFragment fragment;

    public KeyPadFragmentChatClickListener(KeyPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        final String dialNumber = fragment.numberView.getText().toString();
        if (!TextUtils.isEmpty(dialNumber)) {
            ChatUtil.openChat(fragment.getActivity(),dialNumber);
        } else {
            ChatUtil.openChatList(fragment.getActivity());
        }
    }


}
