/*
 * Long-pressing a dialpad key appends its label to the dialed number, with "0" becoming "+", and
 * then focuses the number view.
 */
package app.dialer.listeners;

import android.view.View;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.XDialpadActivity;

public final class XDialpadZeroLongClickListener implements View.OnLongClickListener {
    public final XDialpadActivity activity;

    public XDialpadZeroLongClickListener(XDialpadActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        TextView number = v.findViewById(R.id.textNumber);

        if (number != null) {
            String digit = number.getText().toString();

            if (digit.equals("0")) {
                digit = "+";
            }

            // As on the tap path, the append runs under the activity's monitor.
            synchronized (activity) {
                activity.dialedNumberView.appendDigit(digit);
            }
            activity.dialedNumberView.requestFocus();
        }

        // The long press is reported as handled even when the view has no textNumber child, so no
        // tap follows.
        return true;
    }
}
