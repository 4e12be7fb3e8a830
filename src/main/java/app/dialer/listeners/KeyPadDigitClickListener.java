/*
 * Appends the tapped key's label to the transfer dial pad's number and focuses the number view; a
 * view without a textNumber child is ignored.
 */
package app.dialer.listeners;

import android.view.View;
import android.widget.TextView;

import com.babilonm.app.R;

public final class KeyPadDigitClickListener implements View.OnClickListener {
    public final TransferDialPadFragment fragment;

    public KeyPadDigitClickListener(TransferDialPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        TextView number = v.findViewById(R.id.textNumber);

        if (number != null) {
            fragment.numberView.appendDigit(number.getText().toString());
            fragment.numberView.requestFocus();
        }
    }
}
