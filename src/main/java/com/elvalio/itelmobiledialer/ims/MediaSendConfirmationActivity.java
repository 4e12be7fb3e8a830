/*
 * Previews the media chosen in the gallery, lets the user caption each item, and sends them. Paths
 * come either as a single "filepath" extra or, when "isMultipleImages" is set, as "filepathArray"
 * with an optional "captionArray". selectedPaths, captions and mimeTypes are index-aligned, and
 * currentIndex selects the item shown in mainImage and edited in captionEdit. Tapping a thumbnail
 * in the PreviewAdapter strip moves currentIndex, and the caption watcher writes edits back at
 * that index. Send broadcasts one local intent per path and returns RESULT_OK. "More" returns
 * result 10 with the paths and captions so the gallery can restore its selection.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.babilonm.app.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class MediaSendConfirmationActivity extends BaseActivity {
    public ArrayList<String> selectedPaths;
    /**
     * Filled only in multi-path mode, one entry per path. PreviewAdapter reads it by position.
     */
    public ArrayList<String> mimeTypes;
    public ArrayList<String> captions;
    public StaggeredGridLayoutManager layoutManager;
    public RecyclerView thumbnailList;
    public String title;
    public String username;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView mainImage;
    public ImageView videoIcon;
    /**
     * Stays -1 until onCreate sets it to 0. The caption watcher needs a valid index before any
     * text change.
     */
    public int currentIndex = -1;
    public EditText captionEdit;
    public String[] filePaths;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_send_confirmation);
        selectedPaths = new ArrayList<>();
        mimeTypes = new ArrayList<>();
        captions = new ArrayList<>();
        HashMap<String, String> pathCaptionTuple = new HashMap<>();
        mainImage = findViewById(R.id.image_view);
        videoIcon = findViewById(R.id.video_icon_overlay);
        thumbnailList = findViewById(R.id.recycler_view);
        // One horizontal row of thumbnails.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        thumbnailList.setLayoutManager(layoutManager);

        // Thumbnails are 96 dp square, converted to pixels for this display.
        PreviewAdapter previewAdapter = new PreviewAdapter(DimensionUtil.dpToPx(96.0F, this), DimensionUtil.dpToPx(96.0F, this));
        thumbnailList.setAdapter(previewAdapter);

        captionEdit = findViewById(R.id.edit_text);

        captionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit, including setText calls made from code, replaces the caption at
                // currentIndex.
                captions.set(currentIndex, captionEdit.getText().toString());
            }
        });

        // Default toolbar title. It switches to sendVideo when the first item is a video, and
        // onResume reads it.
        title = getString(R.string.send_photo);

        Intent intent = getIntent();
        String mediaFile = intent.getExtras().getString("filepath");
        username = intent.getExtras().getString("username");
        String imageUri = intent.getExtras().getString("imageuri");

        // A username carrying the separator is cut to the part before it, so "name_:::*:::_extra"
        // becomes "name". split takes a regex, so the "*" is escaped.
        if ((username != null) && (username.contains("_:::*:::_"))) {
            String[] str = username.split("_:::\\*:::_");
            username = str[0];
        }

        // getBoolean returns false when the extra is missing, so "more" is hidden unless the
        // caller sets the extra to true.
        boolean isMultipleImagesEnabled = intent.getExtras().getBoolean("isMultipleImageEnabled");
        if (!isMultipleImagesEnabled) {
            findViewById(R.id.image_button_more_image).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.image_button_more_image).setVisibility(View.VISIBLE);
        }

        boolean isMultipleImages = intent.getExtras().getBoolean("isMultipleImages");
        if(isMultipleImages) {
            // Required in this mode. filePaths must be non-null, while captionArray may be absent
            // or shorter than filePaths.
            filePaths = intent.getExtras().getStringArray("filepathArray");
            String[] captionsTemp = intent.getExtras().getStringArray("captionArray");

            // captions gets captionArray's entry at index i, or an empty caption where it has
            // none. mimeTypes gets one entry per path, null when the extension is unknown.
            for(int i = 0; i < filePaths.length; i++) {
                if (captionsTemp != null && captionsTemp.length > i) {
                    Timber.d(filePaths[i] + "captions: " + captionsTemp[i]);
                    captions.add(captionsTemp[i]);
                } else {
                    captions.add("");
                }

                selectedPaths.add(filePaths[i]);
                File fileInfo = new File(selectedPaths.get(i));
                // The MIME type is looked up once per path here, so thumbnails can show a video
                // overlay without recomputing it.
                String mimeType = determineFileMimeType(fileInfo);

                mimeTypes.add(mimeType);
            }
        } else {
            // Single-path mode records one path with an empty caption and adds no MIME type entry.
            String file = intent.getExtras().getString("filepath");
            selectedPaths.add(file);
            captions.add("");
        }

        // The thumbnail strip appears only when there is more than one item to switch between.
        if (selectedPaths.size() > 1) {
            thumbnailList.setVisibility(View.VISIBLE);
        } else {
            thumbnailList.setVisibility(View.GONE);
        }


        ((ImageButton) findViewById(R.id.image_button_more_image)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                // Returns the paths and captions, including any edits, as index-aligned arrays.
                // Result code 10 matches the gallery's onActivityResult case.
                resultIntent.putExtra("media_file_paths", selectedPaths.toArray(new String[0]));
                resultIntent.putExtra("media_file_captions", captions.toArray(new String[0]));
                setResult(10, resultIntent);
                finish();
            }
        });

        // Set before setText below, so the watcher writes into captions[0] rather than index -1.
        currentIndex = 0;
        // The first item is shown full size, with file_broken if it cannot be decoded.
        RequestBuilder<?> request = Glide.with(this).load(selectedPaths.get(currentIndex));
        request.dontAnimate();
        request.centerCrop();
        request.error(R.drawable.file_broken);
        request.into(mainImage);
        captionEdit.setText(captions.get(0));

        File fileInfo = new File(selectedPaths.get(currentIndex));
        String mimeType = determineFileMimeType(fileInfo);

        // The title follows the first item only. Later thumbnail taps change the video icon but
        // not the title.
        if (mimeType != null && mimeType.contains("video")) {
            title = getString(R.string.sendVideo);
            videoIcon.setVisibility(View.VISIBLE);
        } else {
            videoIcon.setVisibility(View.GONE);
        }

        videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads currentIndex at tap time, so the video played is the one currently shown.
                File fileInfo = new File(selectedPaths.get(currentIndex));
                String mimeType = determineFileMimeType(fileInfo);
                Timber.d("File Name " + fileInfo.getName() + " Type " + mimeType);

                // A null type, meaning an unknown extension, does nothing.
                if(mimeType != null) {
                    if (mimeType.contains("video")) {
                        try {
                            Intent intent = new Intent(MediaSendConfirmationActivity.this, VideoPlayerActivity.class);
                            intent.putExtra("FILE_PATH", fileInfo.getAbsolutePath());
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Timber.e("Exception in opening video file");
                        }
                    }
                }
            }
        });

        ((ImageButton) findViewById(R.id.imageButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends one local broadcast per item in list order, each carrying its path and
                // caption. Only receivers in this process get them.
                for(int i=0; i<(selectedPaths.size()); i++) {
                    String filePath = selectedPaths.get(i);

                    String caption = captions.get(i);
                    HashMap<IntentUtil.IntentType, String> intentActions = IntentUtil.intentActions;

                    Intent resultIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                    resultIntent.putExtra("resultFilePath", filePath);
                    resultIntent.putExtra("caption", caption);
                    LocalBroadcastManager.getInstance(MediaSendConfirmationActivity.this).sendBroadcast(resultIntent);
                }

                // The gallery forwards this RESULT_OK to its own caller and closes as well.
                setResult(RESULT_OK);
                finish();
            }
        });

        // Hides the soft keyboard if a view has focus when the screen is created.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Turns the path into a file: URL before the extension lookup, so spaces and other characters
     * are percent-encoded for getFileExtensionFromUrl. For example, "/sdcard/a.mp4" gives "mp4"
     * and then "video/mp4". An unknown or missing extension returns null, and
     * "application/octet-stream" is returned only when an exception is caught.
     */
    public final String determineFileMimeType(File fileInfo) {
        try {
            URL url = fileInfo.toURI().toURL();
            String ext = MimeTypeMap.getFileExtensionFromUrl(url.toString());
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } catch (MalformedURLException ex) {
            Timber.e("Exception in determineFileMimeType");
            ex.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Timber.e("Exception in determineFileMimeType");
        }

        return "application/octet-stream";
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Uses the title chosen in onCreate, either send_photo or sendVideo.
        String sendText = title;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            ImageView contactImageView = findViewById(R.id.ivPhoneContactImage);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.appPrimaryColor)));
            titleView = findViewById(R.id.toolbar_title);
            subtitleView = findViewById(R.id.toolbar_sub);
            titleView.setText(sendText);
            subtitleView.setText(username);
        }
    }

    /**
     * Reads the activity's lists directly, so the item count and content always follow
     * selectedPaths and mimeTypes.
     */
    public final class PreviewAdapter extends RecyclerView.Adapter {
        public int itemWidth;
        public int itemHeight;

        public PreviewAdapter(int itemWidth, int itemHeight)
        {
            this.itemWidth = itemWidth;
            this.itemHeight = itemHeight;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View cardView = mInflater.inflate(R.layout.image_gallery_item, parent, false);
            return new PreviewHolder(cardView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PreviewHolder thumbnailHolder = (PreviewHolder) holder;

            try {
                RequestBuilder<?> request = Glide.with(MediaSendConfirmationActivity.this).load(selectedPaths.get(position));
                request.dontAnimate();
                request.centerCrop();
                request.error(R.drawable.invalid_image_file);
                request.into(thumbnailHolder.imageView);
                // Shows the overlay for thumbnails whose recorded type contains "video".
                if (mimeTypes.get(position) != null && mimeTypes.get(position).contains("video")) {
                    thumbnailHolder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    thumbnailHolder.videoIcon.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Timber.e("Exception with glide " + e.getMessage());
            }
        }

        @Override
        public final int getItemCount() {
            return selectedPaths.size();
        }

        public final class PreviewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView imageView;
            public ImageView sendIcon;
            public View itemBackground;
            public ImageView videoIcon;

            public PreviewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageViewItem);
                sendIcon = itemView.findViewById(R.id.imageButtonImageSend);
                // The send icon from the shared gallery cell layout is hidden in this strip.
                sendIcon.setVisibility(View.GONE);
                itemBackground = itemView.findViewById(R.id.imageItemBackground);
                videoIcon = itemView.findViewById(R.id.video_icon_overlay);

                ViewGroup.LayoutParams item_back_params = itemBackground.getLayoutParams();
                item_back_params.height = itemHeight;
                item_back_params.width = itemWidth;
                itemBackground.setLayoutParams(item_back_params);

                sendIcon.setOnClickListener(this);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                imageView.setLayoutParams(params);
                imageView.setOnClickListener(this);
            }

            @Override
            public void onClick(final View v) {

                switch (v.getId()) {

                    case R.id.imageViewItem:
                        // currentIndex is updated first, so later caption edits and the video icon
                        // listener apply to the newly shown item.
                        currentIndex = getAdapterPosition();
                        RequestManager requestManager = Glide.with(MediaSendConfirmationActivity.this);
                        RequestBuilder<?> request = requestManager.load(selectedPaths.get(currentIndex));
                        request.dontAnimate();
                        request.centerCrop();
                        request.error(R.drawable.invalid_image_file);
                        request.into(mainImage);

                        File fileInfo = new File(selectedPaths.get(currentIndex));
                        String mimeType = determineFileMimeType(fileInfo);

                        // The preview's video icon belongs to the activity, not to this holder
                        if (mimeType != null && mimeType.contains("video")) {
                            MediaSendConfirmationActivity.this.videoIcon.setVisibility(View.VISIBLE);
                        } else {
                            MediaSendConfirmationActivity.this.videoIcon.setVisibility(View.GONE);
                        }

                        // setText fires the watcher with the new currentIndex, writing this item's
                        // caption back into its own slot without touching the previous item's
                        // caption.
                        captionEdit.setText(captions.get(getAdapterPosition()));
                        break;
                }
            }
        }
    }
}
