package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.view.View;

/**
 * Jumps to the previous text row holding the search text (SearchDownListener: the next one).
 * The list's row positions are the cursor's plus one (the header row).
 */
public class SearchUpListener implements View.OnClickListener {
    private final MessageFragment fragment;
    private final int step;

    public SearchUpListener(MessageFragment fragment) {
        this(fragment, -1);
    }

    SearchUpListener(MessageFragment fragment, int step) {
        this.fragment = fragment;
        this.step = step;
    }

    @Override
    public void onClick(View v) {
        Cursor cursor = fragment.messageCursor;
        String query = fragment.searchText.toLowerCase();
        if (cursor == null || query.isEmpty()) return;
        int from = fragment.highlightPosition < 1 ? (step < 0 ? cursor.getCount() + 1 : 0) : fragment.highlightPosition;
        for (int p = from + step; p >= 1 && p <= cursor.getCount(); p += step) {
            cursor.moveToPosition(p - 1);
            String content = cursor.getString(cursor.getColumnIndex("content"));
            if (content != null && content.toLowerCase().contains(query)) {
                fragment.scrollToPosition(p);
                return;
            }
        }
    }
}
