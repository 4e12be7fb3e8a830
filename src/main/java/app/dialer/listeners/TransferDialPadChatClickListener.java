/*
 * Chat button for the transfer dial pad. A non-empty number field opens the chat for that exact
 * text, unchanged, while an empty field opens the chat list instead.
 */
package app.dialer.listeners;

import android.text.TextUtils;
import android.view.View;

import com.elvalio.itelmobiledialer.util.ChatUtil;

public final class TransferDialPadChatClickListener implements View.OnClickListener {
    public final TransferDialPadFragment fragment;

    public TransferDialPadChatClickListener(TransferDialPadFragment transferDialPadFragment) {
        this.fragment = transferDialPadFragment;
    }

    @Override
    public void onClick(View view) {
        String string = this.fragment.numberView.getText().toString();
        if (!TextUtils.isEmpty(string)) {
            ChatUtil.openChat(this.fragment.getActivity(), string);
        } else {
            ChatUtil.openChatList(this.fragment.getActivity());
        }
    }
}
