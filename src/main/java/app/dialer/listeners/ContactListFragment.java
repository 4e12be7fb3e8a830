/*
 * Shows device phone contacts in a two-line list, name over number. Each call to filter swaps in
 * the cursor of a new provider query. The adapter starts with no cursor, onCreateView loads the
 * full list, and onDestroyView closes the last cursor.
 */
package app.dialer.listeners;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

/**
 * The dial pad's contact list: the device contacts whose number or name matches the typed text.
 */
public class ContactListFragment extends Fragment {
    public SimpleCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The from columns map in order to text1 and text2. Flags 0 register no content observer,
        // so the list changes only when filter runs again.
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        filter("");
        return listView;
    }

    /** Empty text lists all contacts. */
    public void filter(String text) {
        // filter needs the adapter made in onCreateView and an attached activity. The text is
        // URI-encoded so that spaces or a + stay inside the single path segment the filter URI
        // takes.
        Uri uri = TextUtils.isEmpty(text) ? Phone.CONTENT_URI : Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(text));
        Cursor cursor = getActivity().getContentResolver().query(uri,
                new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        // changeCursor closes the previous cursor, so only the newest one stays open.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onDestroyView() {
        adapter.changeCursor(null);
        super.onDestroyView();
    }
}
