package com.elvalio.itelmobiledialer.ims;

import android.media.MediaPlayer;

/** A voice message played to its end resets its row. */
public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    private final MessageFragment.MessageListAdapter.MessageViewHolder holder;

    public AudioCompletionListener(MessageFragment.MessageListAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        holder.stopAudio();
    }
}
