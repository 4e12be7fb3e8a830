/*
 * Shows a popup menu with a single search entry. Choosing it fades the normal toolbar out and the
 * search toolbar in over 250 ms, marks search as active on the fragment and focuses the search
 * field.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.PopupMenu;

import com.babilonm.app.R;

/** The more button's menu: search in the chat, which swaps in the search toolbar. */
public final class MoreClickListener implements View.OnClickListener {
    private final MessageFragment fragment;

    public MoreClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PopupMenu menu = new PopupMenu(fragment.getActivity(), fragment.popUpAnchor);
        menu.getMenu().add(R.string.search);
        // One listener covers every item, since search is the only entry added.
        menu.setOnMenuItemClickListener(item -> {
            // The search toolbar must be visible before its alpha and scale animation can be seen.
            fragment.searchToolbar.setVisibility(View.VISIBLE);
            fragment.searchToolbar.animate().alpha(1.0F).scaleY(1.0F).setDuration(250L);
            fragment.normalToolbar.animate().alpha(0.0F).scaleY(0.0F).setDuration(250L);
            // The normal toolbar leaves the layout only after its 250 ms animation has run.
            fragment.handler.postDelayed(() -> fragment.normalToolbar.setVisibility(View.GONE), 250L);
            fragment.toolBarType = MessageFragment.ToolBarType.Search;
            fragment.searchActive = true;
            fragment.searchEdit.requestFocus();
            return true;
        });
        menu.show();
    }
}
