/*
 * Keypad key listener that reads the label of the clicked key's textNumber view, appends it to the
 * fragment's number field, and focuses that field.
 */
package app.dialer.listeners;

import android.view.View;
import android.widget.TextView;

import com.babilonm.app.R;

public final class DialNumberClickListener implements View.OnClickListener {
    public final KeyPadFragment fragment;

    public DialNumberClickListener(KeyPadFragment keyPadFragment) {
        this.fragment = keyPadFragment;
    }

    @Override
    public void onClick(View v) {
        TextView textView = v.findViewById(R.id.textNumber);
        // Views without a textNumber child are ignored, so such a click appends nothing.
        if (textView != null) {
            fragment.numberView.appendDigit(textView.getText().toString());
            fragment.numberView.requestFocus();
        }

    }


}
