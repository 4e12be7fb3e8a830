package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Image loading and the app's picture directory.
 */
public final class ImageUtil {

    /** Loads a picture (Uri, file path, URL...) into the view. */
    public static void loadImage(Context context, Object model, ImageView view) {
        Glide.with(context).load(model).into(view);
    }

    public static File getImageDirectory() {
        File directory = AppConfig.getInstance().context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        return directory;
    }
}
