/*
 * Timer task that reads the fragment's current query and either broadcasts a contact search
 * request or, for a query under three characters, shows a hint. The fragment's tooShortShown flag
 * keeps the hint from repeating, and a too-short query is dropped either way. The broadcast
 * carries the query under CONTACT_SEARCH_QUERY_NAME, so receivers must read that extra key.
 */
package app.dialer.listeners;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import broadcast.LocalBroadcaster;

import com.elvalio.itelmobiledialer.dialer.DirectorySearchContactSelectionFragment;

import java.util.TimerTask;

import timber.log.Timber;

public final class ContactSearchTask extends TimerTask {
    public final DirectorySearchContactSelectionFragment fragment;

    public ContactSearchTask(DirectorySearchContactSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        String searchQuery = this.fragment.query;
        // Queries shorter than three characters are not sent; the hint is shown only once
        if (searchQuery.length() < 3) {
            Timber.d("search request cancelled length: " + searchQuery.length());
            if (!this.fragment.tooShortShown) {
                this.fragment.tooShortShown = true;
                // The toast is posted to the main looper because the timer runs on its own
                // background thread.
                new Handler(Looper.getMainLooper()).post(new SearchTooShortRunnable(this.fragment));
                return;
            }
            return;
        }
        Timber.d("sending search: " + searchQuery);
        Intent intent = new Intent("GET_CONTACT_SEARCH_LIST_ACTION");
        intent.putExtra("CONTACT_SEARCH_QUERY_NAME", searchQuery);
        LocalBroadcaster.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
    }
}
