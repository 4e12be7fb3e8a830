/*
 * Puts the selected messages' text on the clipboard as plain text labelled "message", then leaves
 * selection through the fragment's onBackPressed.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

/** Copies the selected texts, a line each, to the clipboard. */
public final class CopyActionListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public CopyActionListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) fragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // selectedText skips messages without content, so copying only such messages puts an empty
        // string on the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", ForwardActionListener.selectedText(fragment)));
        fragment.onBackPressed();
    }
}
