/*
 * Brings the keypad back into view on the dial pad screen. It marks the keypad visible, slides its
 * holder to translationY 0 over 500 ms, shrinks and hides the show-keypad button, and refilters
 * the contacts by the number already typed.
 */
package app.dialer.listeners;

import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DialPadActivity;

public final class DialPadDismissListener
        implements View.OnClickListener {

    public final DialPadActivity dialPadActivity;

    public DialPadDismissListener(DialPadActivity dialPadActivity) {
        this.dialPadActivity = dialPadActivity;
    }

    @Override
    public void onClick(View view) {
        dialPadActivity.keyPadVisible = true;
        dialPadActivity.keyPadHolderMother.animate().translationY(0).setDuration(500L);
        dialPadActivity.showDialPadFab.animate().scaleX(0).scaleY(0).setDuration(250);
        dialPadActivity.showDialPadFab.setVisibility(View.GONE);
        dialPadActivity.contactFragment.filter(dialPadActivity.keyPadFragment.numberView.getNumber());
        // searchView may be null; it is hidden only when present.
        if (dialPadActivity.searchView != null) {
            dialPadActivity.searchView.setVisibility(View.GONE);
        }
    }
}
