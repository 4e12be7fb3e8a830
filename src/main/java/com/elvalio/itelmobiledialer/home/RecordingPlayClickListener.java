/*
 * Toggles the recording playback panel of one call-log row. The first click expands the panel,
 * shows the file size and duration, and creates a new PlaybackState and CallLogPlayer on the
 * activity. It also wires the save, delete, seek bar and play controls to them. All of these
 * controls read owner.activity.state and player at event time, so they always use the objects from
 * the latest expansion. Expanded state is tracked both per row (boundPosition) and activity-wide
 * (isOutgoingCall). The second click reloads the log, stops playback and hides the panel.
 */
package com.elvalio.itelmobiledialer.home;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;

import java.io.File;
import java.io.FileNotFoundException;

import timber.log.Timber;

public final class RecordingPlayClickListener implements View.OnClickListener {
    /**
     * Adapter whose activity holds the shared playback state, player and flags.
     */
    public final CallLogDetailActivity.CallLogAdapter owner;
    public final CallLogDetailActivity.CallLogAdapter.DetailViewHolder viewHolder;
    /**
     * Recording path, or the marker "NO_AUDIO_FILE_FOUND", which the save and delete handlers
     * reject.
     */
    public final String filePath;

    public RecordingPlayClickListener(CallLogDetailActivity.CallLogAdapter recordingItem, CallLogDetailActivity.CallLogAdapter.DetailViewHolder recordingViewHolder, String str) {
        this.owner = recordingItem;
        this.viewHolder = recordingViewHolder;
        this.filePath = str;
    }


    @Override
    public void onClick(View v) {
        // isOutgoingCall is shared by every row. While one row is open, clicking play on another
        // row takes the collapse branch instead of opening a second panel.
        if (viewHolder.boundPosition == 0 && !owner.activity.isOutgoingCall) {
            viewHolder.boundPosition = 1;
            owner.activity.isOutgoingCall = true;
            viewHolder.playAudioLayout.setVisibility(View.VISIBLE);
            viewHolder.soundClipButton.setImageResource(R.drawable.play_icon_babilon);
            // These replace any state and player from an earlier expansion. The old ones are not
            // released here.
            owner.activity.state = owner.activity.new PlaybackState(filePath);
            owner.activity.player = owner.activity.new CallLogPlayer();

            // Size in MiB with two decimals: 3145728 bytes gives "3.00 MB", and a missing file
            // gives "0.00 MB". The decimal separator follows the default locale.
            viewHolder.sizeText.setText(String.format("%.2f", (double) new File(filePath).length() / (1024.0 * 1024.0)) + " MB");

            viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.e("pressed");
                    // The marker is matched case-insensitively, and the file must have a positive
                    // length. A FileNotFoundException from copyRecording shows the same
                    // no_file_found toast.
                    if (!filePath.equalsIgnoreCase("NO_AUDIO_FILE_FOUND") && owner.activity.fileLength(filePath) > 0) {
                        try {
                            CallLogDetailActivity.copyRecording(owner.activity, filePath);
                            Toast.makeText(owner.activity, R.string.saved_in_DCIM, Toast.LENGTH_SHORT).show();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(owner.activity, R.string.no_file_found, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(owner.activity, R.string.no_file_found, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing or empty file shows no dialog and no message.
                    if (!filePath.equalsIgnoreCase("NO_AUDIO_FILE_FOUND") && owner.activity.fileLength(filePath) > 0) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(owner.activity);
                        dialogBuilder.setMessage(R.string.do_you_want_to_delete_this_file);
                        dialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
                            // The result of delete is ignored, and the success toast is shown
                            // regardless.
                            new File(filePath).delete();
                            // The player is stopped and released only when both player and
                            // progressTimer exist.
                            if (owner.activity.player != null && owner.activity.progressTimer != null) {
                                owner.activity.player.stop();
                                owner.activity.progressTimer.cancel();
                                owner.activity.player.release();
                            }
                            Toast.makeText(owner.activity, R.string.audio_file_deleted, Toast.LENGTH_SHORT).show();
                            // boundPosition stays 1, so the next play click on this row still
                            // takes the collapse branch even though the panel is gone.
                            owner.activity.isOutgoingCall = false;
                            viewHolder.playAudioLayout.setVisibility(View.GONE);
                            viewHolder.soundClipButton.setVisibility(View.GONE);
                            dialog.dismiss();
                        });
                        // Both "never mind" and cancel only close the confirmation dialog.
                        dialogBuilder.setNeutralButton(R.string.neverMind, new NeutralDismissListener());
                        dialogBuilder.setOnCancelListener(new CancelDismissListener());
                        dialogBuilder.create().show();
                    }
                }
            });
            // The state keeps this row's button, duration label and seek bar, so later playback
            // updates reach this row.
            owner.activity.state.playButton = viewHolder.recordPlayButton;
            owner.activity.state.playButton.setImageDrawable(owner.activity.getResources().getDrawable(R.drawable.play_icon_babilon));
            owner.activity.state.durationText = viewHolder.audioDurationText;
            String durationTxt = "";
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    try {
                        // The exception is printed and rethrown so that the outer catch applies
                        // the "00:00" fallback.
                        retriever.setDataSource(owner.activity.state.path);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        // handled below: falls back to "00:00"
                        throw e;
                    }
                    // A missing duration makes parseLong throw, which also lands on "00:00". For
                    // 125000 ms the minutes are 125000 / 60000 = 2.
                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    // (125000 % 60000) / 1000 = 5, which is padded to "2:05". 75000 ms gives
                    // "1:15". Minutes are never padded.
                    int seconds = (int) (duration % 60000) / 1000;
                    if (seconds < 10) {
                        durationTxt = (int) duration / 60000 + ":" + "0" + seconds;
                    } else {
                        durationTxt = (int) duration / 60000 + ":" + seconds + "";
                    }
                } finally {
                    // The retriever is released in finally on both the success and failure paths.
                    retriever.release();
                }
            } catch (Exception e) {
                durationTxt = "00:00";
            }
            owner.activity.state.durationText.setText(durationTxt);
            owner.activity.state.seekBar = viewHolder.seekBar;
            // The maximum comes from state.duration, not from the metadata text computed above.
            owner.activity.state.seekBar.setMax((int) owner.activity.state.duration);
            owner.activity.state.seekBar.setProgress(0);
            owner.activity.state.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change, programmatic ones included, is pushed into the state.
                    owner.activity.state.setPosition(seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The flag is changed before playRecording is called, so the call sees the new
                    // value. A touch during playback sets isPlaying to false.
                    if (owner.activity.isPlaying) {
                        owner.activity.isPlaying = false;
                        owner.activity.player.playRecording(owner.activity.state);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing the bar always flips isPlaying and calls playRecording again. A
                    // drag that started while playing therefore ends with isPlaying true.
                    if (!owner.activity.isPlaying) {
                        owner.activity.isPlaying = true;
                        owner.activity.player.playRecording(owner.activity.state);
                    } else {
                        owner.activity.isPlaying = false;
                        owner.activity.player.playRecording(owner.activity.state);
                    }
                }
            });
            owner.activity.state.seekBar.setEnabled(true);

            // Starting from false makes the first tap on the play button take the branch that sets
            // isPlaying to true.
            owner.activity.isPlaying = false;

            viewHolder.recordPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!owner.activity.isPlaying) {
                        owner.activity.isPlaying = true;
                        owner.activity.isPlaying = true;
                        owner.activity.player.playRecording(owner.activity.state);
                    } else {
                        owner.activity.isPlaying = false;
                        owner.activity.player.playRecording(owner.activity.state);
                    }
                }
            });

        } else if (viewHolder.boundPosition == 1 || owner.activity.isOutgoingCall) {
            // Collapse: the log is reloaded and both flags are reset, so any row can open next.
            owner.activity.loadCallLog();
            viewHolder.boundPosition = 0;
            owner.activity.isOutgoingCall = false;
            if (owner.activity.player != null && owner.activity.progressTimer != null) {
                owner.activity.player.stop();
                owner.activity.progressTimer.cancel();
                owner.activity.player.release();
            }
            // INVISIBLE keeps the panel's space in the layout. The delete path uses GONE instead.
            viewHolder.playAudioLayout.setVisibility(View.INVISIBLE);
            viewHolder.soundClipButton.setImageResource(R.drawable.play_icon_babilon);
        }
    }
}
