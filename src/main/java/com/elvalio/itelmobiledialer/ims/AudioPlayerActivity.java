/*
 * Plays the audio file given in the AUDIO_FILE_PATH extra and shows only the file's name as the
 * screen's content. The activity finishes itself when playback completes or when setting up the
 * player fails.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

/** Plays an audio file (extra AUDIO_FILE_PATH) while the screen is open. */
public class AudioPlayerActivity extends Activity {
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("AUDIO_FILE_PATH");
        TextView view = new TextView(this);
        view.setText(new File(path).getName());
        setContentView(view);
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            // prepare() is synchronous, so start() runs only once the file is ready, and any setup
            // failure lands in the catch and closes the screen.
            player.prepare();
            player.setOnCompletionListener(mp -> finish());
            player.start();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the player's native resources when the screen goes away.
        player.release();
        super.onDestroy();
    }
}
