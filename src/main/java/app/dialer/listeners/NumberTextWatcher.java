/*
 * Passes the whole current number to the transfer dial pad's DialPadListener on every text change.
 * The listener is null when the hosting activity does not implement that interface, and changes
 * then go unreported; the before and after callbacks do nothing.
 */
package app.dialer.listeners;

import android.text.Editable;
import android.text.TextWatcher;

public final class NumberTextWatcher implements TextWatcher {
    public final TransferDialPadFragment fragment;

    public NumberTextWatcher(TransferDialPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (fragment.listener != null) {
            fragment.listener.onNumberDialed(s.toString());
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
