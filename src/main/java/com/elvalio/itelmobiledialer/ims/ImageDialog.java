/*
 * Shows one picture full screen: Glide loads the path from the FILE_PATH extra into an ImageView,
 * and that ImageView is the whole content view.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Shows a picture file (extra FILE_PATH) full screen. */
public class ImageDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView view = new ImageView(this);
        setContentView(view);
        // fitCenter scales the picture to fit inside the view and keeps its aspect ratio.
        Glide.with(this).load(getIntent().getStringExtra("FILE_PATH")).fitCenter().into(view);
    }
}
