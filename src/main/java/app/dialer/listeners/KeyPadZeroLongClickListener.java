/*
 * Long-pressing a transfer dial pad key appends its label, except that the "0" key appends "+".
 * Every key gets this listener, so a long press on "5" simply appends "5".
 */
package app.dialer.listeners;

import android.view.View;
import android.widget.TextView;

import com.babilonm.app.R;

public final class KeyPadZeroLongClickListener implements View.OnLongClickListener {
    public final TransferDialPadFragment fragment;

    public KeyPadZeroLongClickListener(TransferDialPadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View v) {
        TextView number = v.findViewById(R.id.textNumber);

        if (number != null) {
            String digit = number.getText().toString();

            if (digit.equals("0")) {
                digit = "+";
            }

            fragment.numberView.appendDigit(digit);
            fragment.numberView.requestFocus();
        }

        // Returning true keeps the tap listener from also appending.
        return true;
    }
}
