/*
 * Keeps the chat's search state in step with the search box. Each edit stores the text, clears the
 * current hit and redraws the rows.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.Editable;
import android.text.TextWatcher;

/** The search box's text highlights its matches in the rows. */
public final class SearchTextWatcher implements TextWatcher {
    private final MessageFragment fragment;

    public SearchTextWatcher(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        fragment.searchText = s.toString();
        // -1 is below 1, so the next up or down jump starts over from the list's end or start.
        fragment.highlightPosition = -1;
        // The rows draw again and mark the matches of the new text.
        fragment.messageAdapter.notifyDataSetChanged();
    }
}
