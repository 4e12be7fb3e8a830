/*
 * Shows a short toast asking for a longer search text, using the fragment's activity and string
 * resource. ContactSearchTask posts this to the main thread for queries under three characters.
 */
package app.dialer.listeners;

import android.widget.Toast;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;

public final class SearchTooShortRunnable implements Runnable {
    public final DirectorySearchContactSelectionFragment fragment;

    public SearchTooShortRunnable(DirectorySearchContactSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        Toast.makeText(this.fragment.getActivity(), this.fragment.getString(R.string.please_try_with_a_bigger_text), Toast.LENGTH_SHORT).show();
    }
}
