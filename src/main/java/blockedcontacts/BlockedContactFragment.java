/*
 * Builds a plain text list from the blocked-number cursor and keeps the numbers in a parallel
 * list, so a tapped position maps to its number. A content observer on the block uri is registered
 * in onViewCreated and removed in onDestroyView, so reloads happen only while the view exists.
 */
package blockedcontacts;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.xdatabase.AppContentUris;
import com.google.android.gms.measurement.internal.BlockListQueries;

import java.util.ArrayList;
import java.util.List;

import app.model.slot.BlockListManager;

/**
 * The blocked numbers (BlockListQueries.searchBlocked) with their contact names; a tap unblocks the number on the switch.
 * The list is read again whenever the block table changes.
 */
public class BlockedContactFragment extends ListFragment {
    public final List<String> numbers = new ArrayList<>();
    public final ContentObserver blockObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // A notice queued before onDestroyView can still run afterwards; the view check skips
            // the reload then.
            if (getView() != null) load();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireContext().getContentResolver().registerContentObserver(AppContentUris.blockUri, false, blockObserver);
        load();
    }

    @Override
    public void onDestroyView() {
        requireContext().getContentResolver().unregisterContentObserver(blockObserver);
        super.onDestroyView();
    }

    public void load() {
        // numbers is cleared and refilled in the same order as rows, which onListItemClick relies
        // on.
        numbers.clear();
        List<String> rows = new ArrayList<>();
        try (Cursor c = BlockListQueries.searchBlocked("")) {
            while (c.moveToNext()) {
                String number = c.getString(c.getColumnIndex("number"));
                String name = c.getString(c.getColumnIndex("name"));
                numbers.add(number);
                // A row with no name reads number, then the unblock label; with a name it is name,
                // number, label, each on its own line.
                rows.add((name == null ? number : name + "\n" + number) + "\n" + getString(R.string.unblock_this_contact));
            }
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only a broadcast is sent here; the list changes only when the block table notifies
        // blockUri.
        BlockListManager.BlockBroadcaster.sendUnblockBroadcast(getActivity(), numbers.get(position));
    }
}
