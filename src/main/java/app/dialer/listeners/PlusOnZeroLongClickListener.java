/*
 * Long-press handler for keypad keys that appends the key's label to the number field. The 0 key
 * appends + instead, the usual international prefix.
 */
package app.dialer.listeners;

import android.view.View;
import android.widget.TextView;

import com.babilonm.app.R;

public final class PlusOnZeroLongClickListener implements View.OnLongClickListener {

    public final KeyPadFragment fragment;

    public PlusOnZeroLongClickListener(KeyPadFragment keyPadFragment) {
        this.fragment = keyPadFragment;
    }

    @Override
    public boolean onLongClick(View v) {
        TextView textView = v.findViewById(R.id.textNumber);
        if (textView != null) {
            String str = textView.getText().toString();
            if (str.equals("0")) {
                str = "+";
            }
            fragment.numberView.appendDigit(str);
            fragment.numberView.requestFocus();
        }
        // This returns true even when no label was found, so the long press is always consumed and
        // no click follows it.
        return true;
    }


}
