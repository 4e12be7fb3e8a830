/*
 * Passes a click on its view to the profile screen's save method, handing over the clicked view.
 */
package signup.callbacks;

import android.view.View;

import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

public final class SaveClickListener implements View.OnClickListener {

    public final ProfileInfoUpdateActivity activity;

    @Override
    public void onClick(View v) {
        activity.save(v);
    }

    public SaveClickListener(ProfileInfoUpdateActivity activity) {
        this.activity = activity;
    }
}
