/*
 * Makes a span of text act as a link that opens the terms, EULA and privacy policy screen from the
 * terms agreement activity.
 */
package signup.callbacks;

import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity;
import com.elvalio.itelmobiledialer.signup.TermsConditionAgreeActivity;

import androidx.core.content.ContextCompat;

public final class TermsLinkSpan extends ClickableSpan {

    public final TermsConditionAgreeActivity activity;

    @Override
    public void onClick(View widget) {
        activity.startActivity(new Intent(activity, TermsAndConditionsEulaPrivacyPolicyActivity.class));
    }

    /**
     * Draws the span in the app's blue and turns off the underline that ClickableSpan draws by
     * default.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ContextCompat.getColor(activity, R.color.appBlue));
        ds.setUnderlineText(false);
    }

    public TermsLinkSpan(TermsConditionAgreeActivity activity) {
        this.activity = activity;
    }
}
