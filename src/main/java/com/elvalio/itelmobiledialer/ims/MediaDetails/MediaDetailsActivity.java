/*
 * Lists one chat's media messages in a ListView, each row with a thumbnail or a type icon and a
 * name, and opens a tapped file in the matching in-app viewer or through a system chooser. The
 * activity owns the cursor: it is kept in mediaCursor from onCreate and closed in onDestroy. The
 * view binder replaces the adapter's own binding for both mapped columns and reads filepath and
 * mime_type from the current row.
 */
package com.elvalio.itelmobiledialer.ims.MediaDetails;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.babilonm.app.R;
import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.ims.AudioPlayerActivity;
import com.elvalio.itelmobiledialer.ims.ImageDialog;
import com.elvalio.itelmobiledialer.ims.MimeTypeIcons;
import com.elvalio.itelmobiledialer.ims.VideoPlayerActivity;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;

import java.io.File;

import messaging.MessageDatabase;

/**
 * The media messages of one chat (extras CONTACT_NUMBER, CONTACT_NAME), oldest first, as
 * MessageDatabase.getMediaMessages gives them; a tap opens the file as the chat does.
 */
public class MediaDetailsActivity extends BaseActivity {

    public ListView mediaList;
    public Cursor mediaCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_details);
        String number = getIntent().getStringExtra("CONTACT_NUMBER");
        String name = getIntent().getStringExtra("CONTACT_NAME");
        // Without a contact name, the number becomes the title.
        setTitle(TextUtils.isEmpty(name) ? number : name);

        // The cursor must carry filepath, content, mime_type and the _id column that a
        // CursorAdapter requires.
        mediaCursor = MessageDatabase.getInstance(this).getMediaMessages(number);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.media_details_item, mediaCursor,
                new String[]{"filepath", "content"}, new int[]{R.id.ivMedia, R.id.tvMediaName}, 0);
        // Called once for each mapped view; returning true tells the adapter the view is bound, so
        // its default text or image binding is skipped.
        adapter.setViewBinder((view, cursor, column) -> {
            String path = cursor.getString(cursor.getColumnIndex("filepath"));
            MimeType type = MimeTypeResolver.fromMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
            // For example, a path /storage/media/photo.jpg shows as photo.jpg.
            if (view instanceof TextView) {
                // a file shows its name, a link its address
                ((TextView) view).setText(path == null ? cursor.getString(column) : new File(path).getName());
            } else if (type == MimeType.Image || type == MimeType.Video) {
                // A picture or video gets a centre-cropped thumbnail of its file; a file that
                // cannot be loaded shows invalid_image_file.
                Glide.with(this).load(path).centerCrop().error(R.drawable.invalid_image_file).into((ImageView) view);
            } else {
                ((ImageView) view).setImageResource(MimeTypeIcons.getIconResId(type));
            }
            return true;
        });
        mediaList = findViewById(R.id.mediaList);
        mediaList.setAdapter(adapter);
        mediaList.setOnItemClickListener((parent, view, position, id) -> {
            // getItem returns the adapter's cursor moved to this position, so the columns below
            // come from the tapped row.
            Cursor row = (Cursor) adapter.getItem(position);
            String path = row.getString(row.getColumnIndex("filepath"));
            // A row without a path reaches openFile as null, and openFile ignores it.
            openFile(path == null ? null : new File(path),
                    MimeTypeResolver.fromMimeType(row.getString(row.getColumnIndex("mime_type"))));
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this close the adapter's cursor can no longer be read.
        if (mediaCursor != null) mediaCursor.close();
    }

    /** As the chat's rows open a file: pictures, videos and audio in the app's players, other files by a chooser. */
    public final void openFile(File file, MimeType type) {
        // A file no longer on storage is ignored with no message to the user.
        if (file == null || !file.exists()) {
            return;
        }
        if (type == MimeType.Image) {
            startActivity(new Intent(this, ImageDialog.class).putExtra("FILE_PATH", file.getAbsolutePath()));
        } else if (type == MimeType.Video) {
            startActivity(new Intent(this, VideoPlayerActivity.class).putExtra("FILE_PATH", file.getAbsolutePath()));
        } else if (type == MimeType.Audio) {
            startActivity(new Intent(this, AudioPlayerActivity.class).putExtra("AUDIO_FILE_PATH", file.getAbsolutePath()));
        } else {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            // Other apps get a content URI from the FileProvider with this authority and a read
            // grant instead of the raw path; the authority must match the provider's declared one.
            Intent target = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".my.package.name.provider", file),
                            mimeType == null ? "*/*" : mimeType)
                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser asks each time which app should view the file.
            startActivity(Intent.createChooser(target, getString(R.string.option)));
        }
    }
}
