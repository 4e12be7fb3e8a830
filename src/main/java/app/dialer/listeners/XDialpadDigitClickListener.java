/*
 * Appends the tapped key's label to the dialpad activity's dialed number and focuses it; a view
 * without a textNumber child is ignored.
 */
package app.dialer.listeners;

import android.view.View;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.XDialpadActivity;

public final class XDialpadDigitClickListener implements View.OnClickListener {
    public final XDialpadActivity activity;

    public XDialpadDigitClickListener(XDialpadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TextView numberView = v.findViewById(R.id.textNumber);

        if (numberView != null) {
            String digit = numberView.getText().toString();
            // The append holds the activity's monitor, so it cannot interleave with other code
            // synchronized on the same activity; requestFocus runs after the lock is released.
            synchronized (activity) {
                activity.dialedNumberView.appendDigit(digit);
            }
            activity.dialedNumberView.requestFocus();
        }
    }
}
