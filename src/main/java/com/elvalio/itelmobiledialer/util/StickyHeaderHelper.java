package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** A row swiped left or right is handed to the adapter's remove (which asks the user first). */
public final class StickyHeaderHelper extends ItemTouchHelper.SimpleCallback {
    public final StickyHeaderAdapter adapter;

    public StickyHeaderHelper(Context context, StickyHeaderAdapter adapter) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.remove(viewHolder.getAdapterPosition());
    }
}
