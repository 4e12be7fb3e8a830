/*
 * Keeps a message row's seek bar in step with the fragment's shared MediaPlayer by posting itself
 * again every 100 ms on the main thread. The loop stops once the player is null, the row's
 * playingPosition is -1, or the player can no longer report its duration or position.
 */
package com.elvalio.itelmobiledialer.ims;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/** Moves the row's seek bar with the playing voice message, every 100 ms. */
public final class AudioProgressRunnable implements Runnable {
    private final MessageFragment.MessageListAdapter.MessageViewHolder holder;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AudioProgressRunnable(MessageFragment.MessageListAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        MediaPlayer player = holder.fragment.mediaPlayer;
        // Returning here, before the repost at the end, is what ends the loop.
        if (player == null || holder.playingPosition == -1) return;
        try {
            holder.audioSeekBar.setMax(player.getDuration());
            holder.audioSeekBar.setProgress(player.getCurrentPosition());
        } catch (IllegalStateException e) {
            return;
        }
        handler.postDelayed(this, 100L);
    }
}
