/*
 * Reads the serial and hidden number fields of the card information screen, trimmed of surrounding
 * spaces, and hands them to the shared recharge routine of VoucherConfirmClickListener.
 */
package rechargeui;

import android.view.View;
import android.widget.EditText;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.recharge.CardInformationActivity;

/** Sends the recharge card's serial and hidden number to the billing API. */
public final class CardConfirmClickListener implements View.OnClickListener {
    public final CardInformationActivity activity;

    public CardConfirmClickListener(CardInformationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String serial = ((EditText) activity.findViewById(R.id.serial_number)).getText().toString().trim();
        String number = ((EditText) activity.findViewById(R.id.hidden_number)).getText().toString().trim();
        // recharge takes the card number first and the serial second, the reverse of the order the
        // fields are read above.
        VoucherConfirmClickListener.recharge(activity, number, serial);
    }
}
