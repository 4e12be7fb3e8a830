package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** After the confirmation screen asked for more media: the chosen files show checked and the send button appears. */
public final class ReloadRunnable implements Runnable {
    public final MediaGalleryActivity activity;

    public ReloadRunnable(MediaGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.sendButton.setVisibility(View.VISIBLE);
        for (int position : activity.preselected) {
            activity.adapter.checkedItems[position] = true;
        }
        activity.preselected.clear();
        activity.adapter.notifyDataSetChanged();
    }
}
