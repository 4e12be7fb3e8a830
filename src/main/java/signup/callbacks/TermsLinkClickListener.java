/*
 * On each click, opens the default terms and conditions link from the app's string resources with
 * a view intent, in whatever app handles it.
 */
package signup.callbacks;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.signup.SignupActivity;

public final class TermsLinkClickListener implements View.OnClickListener {

    public final SignupActivity activity;

    @Override
    public void onClick(View v) {
        Uri termsUri = Uri.parse(activity.getString(R.string.termsAndConditionLinkDefault));
        activity.startActivity(new Intent(Intent.ACTION_VIEW, termsUri));
    }

    public TermsLinkClickListener(SignupActivity activity) {
        this.activity = activity;
    }
}
