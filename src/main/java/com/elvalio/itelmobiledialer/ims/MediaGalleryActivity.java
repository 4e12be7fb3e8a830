/*
 * Shows the device's images and videos whose stored path starts with the "directory" extra, in a
 * two-column grid with the newest first, and hands a tapped item to MediaSendConfirmationActivity.
 * A CursorLoader queries MediaStore once storage permission is present. The loader is started from
 * onResume or from the permission result. Its cursor goes to GalleryAdapter, which binds Glide
 * thumbnails and keeps one checked flag per cursor row. When the confirmation screen returns
 * result 10, the returned paths are matched to cursor rows, stored in preselected, and marked on
 * the next swapCursor call. When it returns RESULT_OK, that result is passed on and the gallery
 * closes.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.babilonm.app.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.autostart.GrantPermissionClickListener;
import permissions.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class MediaGalleryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final int DEFAULT_CODE = 0;
    public String username;
    public TextView subtitleView;
    public String imageUri;
    public RecyclerView galleryRecycler;
    public GalleryAdapter adapter;
    public StaggeredGridLayoutManager layoutManager;
    /**
     * Cursor row indexes to mark as checked. onActivityResult fills this list, and swapCursor
     * applies the indexes to checkedItems and then empties it.
     */
    public ArrayList<Integer> preselected = new ArrayList<>();
    public RelativeLayout mainContent;
    public RelativeLayout permissionView;
    /**
     * While true, tapping a thumbnail opens the confirmation screen. After the confirmation screen
     * returns result 10, taps only toggle the check mark.
     */
    public boolean sendOnTap = true;
    public Button sendButton;
    /**
     * Paths returned by the confirmation screen, index-aligned with the caption array it returns.
     */
    public String[] selectedPaths;
    /**
     * Captions keyed by file path, rebuilt on each result 10.
     */
    public HashMap<String, String> captions;
    public TextView noImageText;
    /**
     * Path prefix for the LIKE filter in onCreateLoader.
     */
    public String directory;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_gallery);
        Intent intent = getIntent();
        // The launching intent must carry extras, because getExtras() returns null when there are
        // none and these reads would then throw.
        username = intent.getExtras().getString("username");
        imageUri = intent.getExtras().getString("imageuri");
        directory = intent.getExtras().getString("directory");

        Timber.d("Directory: " + directory);

        captions = new HashMap<>();
        galleryRecycler = findViewById(R.id.gallery_recycler_view);
        // Two vertical spans, paired with cells of width / 2, so two cells fill a row. For
        // example, a 1080-pixel screen gives 540 × 540 cells.
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        galleryRecycler.setLayoutManager(layoutManager);
        int width = DimensionUtil.getScreenWidth(this);
        DimensionUtil.getScreenHeight(this);

        // Square cells of half the screen width
        adapter = new GalleryAdapter(width / 2, width / 2);

        mainContent = findViewById(R.id.main_content);
        // Shown in place of mainContent while storage permissions are missing.
        permissionView = findViewById(R.id.ask_permission_view);
        ((Button) findViewById(R.id.accept_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runtime requests exist only from API 23 on. Below that, the button does nothing.
                // Request code 2 is the one matched in onRequestPermissionsResult.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    String[] missingPermissions = PermissionUtils.getStorageStartupPermissions(MediaGalleryActivity.this);
                    if (missingPermissions.length > 0) {
                        Timber.i("Required permissions not granted. Requesting permissions.");
                        MediaGalleryActivity.this.requestPermissions(PermissionUtils.getStorageStartupPermissions(MediaGalleryActivity.this), 2);
                        return;
                    }
                }
            }
        });

        // With no cursor yet, getItemCount is 0, so the grid stays empty until onLoadFinished.
        galleryRecycler.setAdapter(adapter);
        noImageText = findViewById(R.id.textViewNoImage);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The Files table of the external volume returns images and videos in one cursor, so a
        // single adapter position covers both kinds.
        Uri myUri = MediaStore.Files.getContentUri("external");

        String[] file = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.SIZE};

        // Keeps only image or video rows, drops zero-byte entries, and matches DATA against a
        // prefix. For example, directory "/sdcard/DCIM" becomes the argument "/sdcard/DCIM%",
        // which matches any path starting with that text.
        String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") "
                + "AND (" + MediaStore.Files.FileColumns.SIZE + " > 0 ) "
                + "AND (" + MediaStore.MediaColumns.DATA + " Like ?)";
        String[] selectionArgs = {directory + "%"};

        // Newest first. Cursor row order is the adapter position order that checkedItems and
        // preselected index into.
        return new CursorLoader(this, myUri, file, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Timber.d("Cursor size for gallery " + data.getCount());

        // Only a non-empty result changes the views. A zero count leaves the recycler and the
        // no-image text in their current state.
        if (data.getCount() > 0) {
            Timber.d("Set recycle view as visible");
            galleryRecycler.setVisibility(View.VISIBLE);
            noImageText.setVisibility(View.GONE);
        }

        // Swapped even when the result is empty, so checkedItems is resized to the new row count.
        adapter.swapCursor(data);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // A null cursor makes getItemCount return 0. checkedItems keeps its last array.
        adapter.swapCursor(null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.d("Request code: " + requestCode + " Result code: " + resultCode);
        // 10 is the request code used when a thumbnail tap starts MediaSendConfirmationActivity.
        if (requestCode == 10) {
            switch (resultCode) {
                // The confirmation screen has already broadcast the media, so the gallery passes
                // RESULT_OK to its own caller and closes.
                case Activity.RESULT_OK:
                    setResult(RESULT_OK);
                    finish();
                    break;
                // The confirmation screen asks to pick more media; restore its selection
                case 10:
                    sendOnTap = false;

                    new Handler(Looper.getMainLooper()).postDelayed(new ReloadRunnable(this), 200);

                    // These arrays come from the confirmation screen's "more" button and are
                    // index-aligned. captionsTemp[i] is read for every i, so it must be at least
                    // as long as selectedPaths.
                    selectedPaths = data.getStringArrayExtra("media_file_paths");
                    String[] captionsTemp = data.getStringArrayExtra("media_file_captions");
                    captions.clear();
                    for (int i = 0; i < selectedPaths.length; i++) {
                        Timber.d("Selected file: " + i + " " + selectedPaths[i] + "captions: " + captionsTemp[i]);
                        captions.put(selectedPaths[i], captionsTemp[i]);

                        // Scans the adapter's cursor once for each returned path, comparing
                        // case-insensitively. The row counter j equals the adapter position. For
                        // example, if selectedPaths[0] equals the path in row 3, then 3 is added
                        // to preselected. The scan moves the shared cursor, which is harmless
                        // because onBindViewHolder repositions it before reading.
                        if(adapter.cursor != null && adapter.cursor.moveToFirst()) {
                            int j = 0;
                            do {
                                String path = adapter.cursor.getString(adapter.cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                                Timber.d("Checked file: " + j + " " + path);
                                if (path.equalsIgnoreCase(selectedPaths[i])) {
                                    preselected.add(j);
                                    Timber.d("selected array  " + j + " made true");
                                    break;
                                }
                                j++;
                            } while (adapter.cursor.moveToNext());
                        }
                    }

                    // preselected is not copied into checkedItems here. That happens only in the
                    // next swapCursor call.
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Toolbar views and the send listener are looked up and attached again on every resume.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            ImageView contactImageView = findViewById(R.id.ivPhoneContactImage);
            TextView userTextMain = findViewById(R.id.toolbar_title);
            subtitleView = findViewById(R.id.toolbar_sub);
            sendButton = findViewById(R.id.buttonSend);
            // The send button starts hidden. Its listener receives this activity.
            sendButton.setVisibility(View.GONE);

            sendButton.setOnClickListener(new SendClickListener(this));
            subtitleView.setText(username);
        }

        // Permissions are rechecked on each resume, so granting them in system settings and coming
        // back shows the grid.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            String[] missingPermissions = PermissionUtils.getStorageStartupPermissions(MediaGalleryActivity.this);
            if (missingPermissions.length > 0) {
                mainContent.setVisibility(View.GONE);
                permissionView.setVisibility(View.VISIBLE);
                return;
            }
        }
        mainContent.setVisibility(View.VISIBLE);
        permissionView.setVisibility(View.GONE);
        // Loader id 0 is reused across resumes. initLoader does not restart an existing loader and
        // redelivers its last cursor through onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2 is the request code sent by the accept button.
        if (requestCode == 2) {
            Timber.i("Received response for required permissions makeRequest.");
            // The grid is shown and the query starts only when PermissionUtils.isAllGranted
            // accepts the results. Otherwise the permission view stays up.
            if (PermissionUtils.isAllGranted(grantResults)) {
                Timber.i("All required permissions have been granted, starting DialerService.");
                mainContent.setVisibility(View.VISIBLE);
                permissionView.setVisibility(View.GONE);
                getSupportLoaderManager().initLoader(0, null, this);
            } else {
                Timber.i("Permissions were NOT granted. Showing exit dialog");
                mainContent.setVisibility(View.GONE);
                permissionView.setVisibility(View.VISIBLE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
                        builder.setNegativeButton("Cancel", null);
                        // The positive button hands off to GrantPermissionClickListener. Cancel
                        // only dismisses, leaving the permission view visible.
                        // setCancelable(false) stops the back key from dismissing the dialog.
                        builder.setPositiveButton("App settings", new GrantPermissionClickListener(this));
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Binds one cell per cursor row. checkedItems holds one flag per row and is indexed by adapter
     * position.
     */
    public final class GalleryAdapter extends RecyclerView.Adapter {
        public Cursor cursor;
        /**
         * Has one slot until the first non-null cursor resizes it to the row count.
         */
        public boolean[] checkedItems = new boolean[1];
        public int itemWidth;
        public int itemHeight;

        public GalleryAdapter(int itemWidth, int itemHeight)
        {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View cardView = mInflater.inflate(R.layout.image_gallery_item, parent, false);
            return new ThumbnailHolder(cardView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
            // Positions the cursor on this row before any column is read, because other code also
            // moves the shared cursor.
            cursor.moveToPosition(position);
            try {

                // Kept on the holder so a tap can pass this file to the confirmation screen.
                thumbnailHolder.filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    thumbnailHolder.videoIcon.setVisibility(View.VISIBLE);
                } else{
                    thumbnailHolder.videoIcon.setVisibility(View.GONE);
                }

                // Glide loads the file path center-cropped into the square cell and shows
                // invalid_image_file if decoding fails. dontAnimate makes rebinds after
                // notifyDataSetChanged swap the image without a transition.
                RequestBuilder<?> request = Glide.with(MediaGalleryActivity.this).load(thumbnailHolder.filePath);
                request.dontAnimate();
                request.centerCrop();
                request.error(R.drawable.invalid_image_file);
                request.into(thumbnailHolder.imageView);

                // A checked row shows both the check icon and the background overlay.
                if (checkedItems[position]) {
                    Timber.d("Selected item position in onBindViewHolder " + position);
                    thumbnailHolder.checkIcon.setVisibility(View.VISIBLE);
                    thumbnailHolder.itemBackground.setVisibility(View.VISIBLE);
                } else {
                    thumbnailHolder.checkIcon.setVisibility(View.GONE);
                    thumbnailHolder.itemBackground.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Timber.e("Exception with glide " + e.getMessage());
            }
        }

        @Override
        public final int getItemCount() {
            if(cursor != null)
            {
                return cursor.getCount();
            }

            return 0;
        }

        /**
         * Does not close the previous cursor, because CursorLoader owns the cursors it delivers.
         */
        public final void swapCursor(Cursor cursor)
        {
            this.cursor = cursor;

            if(cursor != null)
            {
                // A fresh array is all false, so earlier check marks are dropped on every swap and
                // only preselected indexes come back. A null cursor keeps the old array.
                checkedItems = new boolean[cursor.getCount()];
            }


            // notifyDataSetChanged only schedules a rebind, so the preselected flags set just
            // below are in place when rows are bound.
            notifyDataSetChanged();


            if((preselected != null) && (preselected.size() != 0))
            {
                for(int i = 0; i < preselected.size(); i++) {
                    // For example, preselected [0, 3] sets checkedItems[0] and checkedItems[3] to
                    // true. Each index must be below the new row count.
                    checkedItems[preselected.get(i)] = true;
                }
                // Emptied so the indexes are applied once and not reapplied to a later cursor.
                preselected.clear();
            }
        }

        public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView imageView;
            public String filePath;
            public ImageView checkIcon;
            public View itemBackground;
            public ImageView videoIcon;

            public ThumbnailHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageViewItem);
                checkIcon = itemView.findViewById(R.id.imageButtonImageSend);
                itemBackground = itemView.findViewById(R.id.imageItemBackground);
                videoIcon = itemView.findViewById(R.id.video_icon_overlay);
                TextView tvVideo = itemView.findViewById(R.id.tv_info);

                // The overlay and the image both get the adapter's cell size, so the overlay
                // covers the thumbnail exactly.
                ViewGroup.LayoutParams item_back_params = itemBackground.getLayoutParams();
                item_back_params.height = itemHeight;
                item_back_params.width = itemWidth;
                itemBackground.setLayoutParams(item_back_params);

                // Taps on checkIcon reach onClick, which acts only on the image view's id.
                checkIcon.setOnClickListener(this);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                imageView.setLayoutParams(params);
                imageView.setOnClickListener(this);
            }

            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                    case R.id.imageViewItem:
                        // Toggles the flag at the holder's current adapter position.
                        checkedItems[getAdapterPosition()] = !checkedItems[getAdapterPosition()];

                        Timber.d("Selected item position " + getAdapterPosition());

                        // Opens the confirmation screen for this single file with request code 10.
                        // isMultipleImageEnabled shows its "more" button, and isMultipleImages set
                        // to false makes it read the "filepath" extra.
                        if (sendOnTap) {
                            Intent sendIntent = new Intent(MediaGalleryActivity.this, MediaSendConfirmationActivity.class);
                            sendIntent.putExtra("filepath", filePath);
                            sendIntent.putExtra("username", username);
                            sendIntent.putExtra("isMultipleImageEnabled", true);
                            sendIntent.putExtra("isMultipleImages", false);
                            MediaGalleryActivity.this.startActivityForResult(sendIntent, 10);
                            // Rebinds all rows so the toggled check mark is drawn.
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetChanged();
                        }
                        Timber.d("Item clicked");
                        break;
                }
            }
        }
    }
}
