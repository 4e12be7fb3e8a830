/*
 * A screen that is nothing but a VideoView, which starts playing the given file as soon as it is
 * created.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays a video file (extra FILE_PATH) with the system controls. */
public class VideoPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView view = new VideoView(this);
        setContentView(view);
        // The controller gives the view the play, pause and seek controls.
        view.setMediaController(new MediaController(this));
        view.setVideoPath(getIntent().getStringExtra("FILE_PATH"));
        view.start();
    }
}
