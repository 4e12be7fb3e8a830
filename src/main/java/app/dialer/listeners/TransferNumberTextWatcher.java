/*
 * Passes each change of the KeyPadFragment's number text, as the whole current string, to the
 * fragment's listener when one is set; the before and after callbacks are empty.
 */
package app.dialer.listeners;

import android.text.Editable;
import android.text.TextWatcher;

public final class TransferNumberTextWatcher implements TextWatcher {
    public final KeyPadFragment fragment;

    public TransferNumberTextWatcher(KeyPadFragment fragment) {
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
