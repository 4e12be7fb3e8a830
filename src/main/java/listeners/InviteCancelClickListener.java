package listeners;

import android.app.Activity;
import android.view.View;

/** Cancel on the SMS-charge confirm: closes the screen. */
public final class InviteCancelClickListener implements View.OnClickListener {

    public final Activity activity;

    public InviteCancelClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
