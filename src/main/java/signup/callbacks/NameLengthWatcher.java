/*
 * Shows how many characters of a 30-character name remain, updating the activity's counter text on
 * every edit.
 */
package signup.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;

public final class NameLengthWatcher implements TextWatcher {

    public final ProfileInfoUpdateActivity activity;
    private static final int MAX_CHARACTER_COUNT = 30;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // For example, 12 characters gives 18, and 32 characters gives -2.
        int charLeft = MAX_CHARACTER_COUNT - s.length();
        activity.characterLeftText.setText(String.valueOf(charLeft));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public NameLengthWatcher(ProfileInfoUpdateActivity activity) {
        this.activity = activity;
    }
}
