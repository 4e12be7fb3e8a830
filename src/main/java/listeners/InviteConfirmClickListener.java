package listeners;

import android.app.Activity;
import android.telephony.SmsManager;
import android.view.View;

import com.babilonm.app.R;

/** Yes on the SMS-charge confirm: texts the invitation to the number and closes the screen. */
public final class InviteConfirmClickListener implements View.OnClickListener {

    public final Activity activity;
    public final String number;

    public InviteConfirmClickListener(Activity activity, String number) {
        this.activity = activity;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        SmsManager.getDefault().sendTextMessage(number, null, activity.getString(R.string.sms_body), null, null);
        activity.finish();
    }
}
