/*
 * Collects the checked gallery items in cursor order and opens the send confirmation with the
 * paths and captions as two parallel arrays.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import java.util.ArrayList;

/** The gallery's send button in multi-select mode: the checked files and their captions go to the confirmation screen. */
public final class SendClickListener implements View.OnClickListener {
    public final MediaGalleryActivity activity;

    public SendClickListener(MediaGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MediaGalleryActivity.GalleryAdapter adapter = activity.adapter;
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();
        // checkedItems is indexed like the cursor. An unchecked item, or a position the cursor
        // cannot reach, is skipped.
        for (int i = 0; i < adapter.checkedItems.length; i++) {
            if (!adapter.checkedItems[i] || !adapter.cursor.moveToPosition(i)) continue;
            String path = adapter.cursor.getString(adapter.cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            paths.add(path);
            // A file without a caption gets "", so both arrays keep the same length and index i of
            // one matches index i of the other.
            captions.add(activity.captions.containsKey(path) ? activity.captions.get(path) : "");
        }
        // With nothing checked, no screen opens.
        if (paths.isEmpty()) return;
        // The confirmation screen is started for a result with request code 10.
        activity.startActivityForResult(new Intent(activity, MediaSendConfirmationActivity.class)
                .putExtra("username", activity.username)
                .putExtra("isMultipleImageEnabled", true)
                .putExtra("isMultipleImages", true)
                .putExtra("filepathArray", paths.toArray(new String[0]))
                .putExtra("captionArray", captions.toArray(new String[0])), 10);
    }
}
