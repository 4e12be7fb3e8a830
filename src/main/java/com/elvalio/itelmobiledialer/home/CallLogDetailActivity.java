/*
 * Shows one phone number's calls on the day of a given call time. onCreate reads the number, name,
 * photo path, lookup key and call time from the launching intent and wires the action buttons.
 * Every onResume posts loadCallLog, which fetches matching rows through getCallDetails, splits
 * them into parallel lists and hands them to a new CallLogAdapter that draws one row per call.
 * CallLogPlayer and PlaybackState play a recording while a CountDownTimer moves the row's seek
 * bar, and onPause releases the player and cancels that timer. Which call or message intent a
 * button sends depends on whether the processed number is a key of DataCache.nameMap.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.babilonm.app.R;
import com.google.android.gms.internal.drive.CallLogFormat;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import contacts.ContactDetailsOpener;
import app.prefs.DataCache;
import app.prefs.UserPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class CallLogDetailActivity extends BaseActivity implements View.OnClickListener {

    public boolean isOutgoingCall = false;
    public Toolbar toolbar;

    public CardView cardView;
    public RecyclerView recyclerView;
    /**
     * Set by the call and video buttons; the next onResume clears it and waits 700 ms instead of 0
     * before reloading.
     */
    public boolean pendingCall = false;

    public ImageView callButton, videoButton, messageButton, userPhoto;
    public TextView nameText, dateText;
    public String contactImagePath, lookupKey;
    /**
     * Result of the latest getCallDetails; each loadCallLog replaces it.
     */
    public MatrixCursor logCursor;
    /**
     * Parallel lists indexed by adapter position, rebuilt together with durations and callTypes in
     * loadCallLog, so all five have one entry per matching row.
     */
    public ArrayList<String> callDates, recordPaths, videoFlags;
    /**
     * Released and set back to null in onPause.
     */
    public CallLogPlayer player = null;
    /**
     * Cleared by the completion listener that playRecording installs.
     */
    public boolean isPlaying = false;
    public ArrayList<String> durations, callTypes;
    public PlaybackState state;
    /**
     * At most one timer drives the seek bar: playRecording cancels the old one before creating
     * another, and onPause cancels and clears it.
     */
    public CountDownTimer progressTimer = null;
    /**
     * Bound to the thread that builds the activity; loadCallLog is posted through it.
     */
    public Handler handler = new Handler();


    @Override
    public final void onPause() {
        super.onPause();
        // Calling cancel() on a null CountDown would NPE
        if (player != null) {
            // stop runs only while playing; release always follows, and clearing the field means a
            // later use needs a new instance.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Loading is posted even with no delay, so it runs after onResume returns rather than
        // inside it.
        long delay = 0;
        if (pendingCall){
            delay = 700;
            pendingCall = false;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCallLog();
            }
        }, delay);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllog_details_activity);

        final Intent intent = getIntent();
        // The intent must carry extras; getExtras returns null otherwise, and the getString calls
        // that follow would throw.
        Bundle bundle = intent.getExtras();
        contactName = bundle.getString("CONTACT_NAME");
        number = bundle.getString("KEY_NUMBER");

        contactImagePath = intent.getStringExtra("CONTACT_IMAGE_PATH");
        lookupKey = intent.getStringExtra("KEY_LOOKUP_KEY");
        // Falls back to a fixed value when CALL_TIME is absent; this time picks which day's rows
        // getCallDetails keeps and labels every row.
        callTime = intent.getLongExtra("CALL_TIME", 1495958);

        intent.getIntExtra("CALL_TYPE", 100);
        intent.getBooleanExtra("IS_VIDEO_CALL", false);

        toolbar = findViewById(R.id.toolbar);
        cardView = findViewById(R.id.card);
        dateText = cardView.findViewById(R.id.date);
        nameText = findViewById(R.id.userName);
        userPhoto = findViewById(R.id.userPhoto);
        recyclerView = cardView.findViewById(R.id.recyclerView);
        ScrollView scrollView = findViewById(R.id.scrollView);

        callButton = findViewById(R.id.callButton);
        videoButton = findViewById(R.id.videoButton);
        messageButton = findViewById(R.id.messageButton);

        messageButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);

        // A processed number that is not a key of nameMap keeps only the message button, showing
        // the call icon; onClick then sends it as a paid call.
        if (!DataCache.nameMap.containsKey(NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode()))){

            messageButton.setImageResource(R.drawable.call_log_call_icon);
            videoButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar has just installed
            // the toolbar.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.call_info);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_log_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here, closing the screen; every other item goes to the
        // superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * Rebuilds the lists and a fresh adapter on each call, so a resume after a call picks up any
     * new rows in the log table.
     */
    public void loadCallLog() {
        logCursor = getCallDetails(number, callTime);

        callDates = new ArrayList<String>();
        durations = new ArrayList<String>();
        recordPaths = new ArrayList<String>();
        videoFlags = new ArrayList<String>();
        callTypes = new ArrayList<String>();

        // A null or empty cursor leaves all lists empty, so the adapter shows no rows while the
        // header is still filled in.
        if (logCursor != null && logCursor.getCount() > 0 && logCursor.moveToFirst()) {
            do {
                String callDate = logCursor.getString(logCursor.getColumnIndex("date"));
                String callDuration = logCursor.getString(logCursor.getColumnIndex("duration"));
                String recordPath = logCursor.getString(logCursor.getColumnIndex("record_file_path"));
                String videoFlag = logCursor.getString(logCursor.getColumnIndex("is_video_call"));
                String callType = logCursor.getString(logCursor.getColumnIndex("type"));

                callDates.add(callDate);
                durations.add(callDuration);
                videoFlags.add(videoFlag);
                callTypes.add(callType);
                Timber.e(callType);

                // A null path becomes the sentinel so the lists stay aligned and onBindViewHolder
                // can compare strings without a null check.
                if (recordPath != null) {
                    recordPaths.add(recordPath);
                } else {
                    recordPaths.add("NO_AUDIO_FILE_FOUND");
                }

            } while (logCursor.moveToNext());
        }
        nameText.setText(contactName);
        String callTimeText = CallLogFormat.formatDay(callTime);
        // The header keeps only the text before the first comma; for text "X, Y" it shows "X", and
        // text with no comma is shown whole.
        String timeText[] = callTimeText.split(",");


        dateText.setText(timeText[0]);
        ImageUtil.loadImage(CallLogDetailActivity.this, contactImagePath, userPhoto);
        userPhoto.setOnClickListener(this);



        // The adapter reads the activity's list fields at bind time, so it always sees the lists
        // built just above.
        CallLogAdapter adapter = new CallLogAdapter();
        NonScrollingLinearLayoutManager layoutManager
                = new NonScrollingLinearLayoutManager(CallLogDetailActivity.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Raw number from KEY_NUMBER; it is the query key in getCallDetails and the target of the call
     * intents.
     */
    public String number;
    public String contactName;
    /**
     * Its formatDay text chooses which rows are kept and is the date shown on every row.
     */
    public long callTime;

    /**
     * Returns rows of the log table for this number, newest _id first. It keeps only rows whose
     * CallLogFormat.formatDay(date) equals CallLogFormat.formatDay(callTime), ignoring case. Every row's date must parse as a long,
     * or NumberFormatException escapes. The source cursor is closed in finally on both paths.
     */
    private MatrixCursor getCallDetails(final String key, long callTime) {

        final String clavesValue = key;
        String callDateTime = Long.toString(callTime);

        String COLUMN_ID = "_id";
        String COLUMN_NUM = "number";
        String COLUMN_TYPE = "type";
        String COLUMN_CALL_TYPE = "call_type";
        String COLUMN_CALL_RATE = "call_rate";
        String COLUMN_ISVIDEO = "is_video_call";
        String COLUMN_DATE = "date";
        String COLUMN_DURATION = "duration";
        String COLUMN_CDR_ID = "cdrId";
        String STRING_NUMBER = "processed_number";
        String COLUMN_AUDIO_RECORD = "record_file_path";

        // Used only for its size, logged at the end.
        ArrayList<String> calEntries = new ArrayList<String>();
        // Day text that every row's own date is compared against.
        String callDate = CallLogFormat.formatDay(Long.parseLong(callDateTime));

        Cursor cursor = null;
        MatrixCursor matrixCursor;
        try {
            // The number is passed as a bound argument so quotes in it cannot alter the query
            cursor = DatabaseHandles.readableDatabase.rawQuery("select * from log"
                            + " where " + COLUMN_NUM + " = ?"
                            + " order by " + COLUMN_ID + " desc",
                    new String[]{String.valueOf(clavesValue)});

            // The matrix cursor takes the log table's column names, and each addRow below passes
            // the eleven values in the table's order: _id, number, type, call_type, call_rate,
            // is_video_call, date, duration, processed_number, record_file_path, cdrId.
            matrixCursor = new MatrixCursor(cursor.getColumnNames());

            // With no rows for the number, the empty matrix cursor still carries the table's
            // column names.
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                        String number = cursor.getString(cursor.getColumnIndex(COLUMN_NUM));
                        String processedNumber = cursor.getString(cursor.getColumnIndex(STRING_NUMBER));
                        String duration = cursor.getString(cursor.getColumnIndex(COLUMN_DURATION));
                        String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE));
                        String callType = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_TYPE));
                        String callRate = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_RATE));
                        String isVideoCall = cursor.getString(cursor.getColumnIndex(COLUMN_ISVIDEO));
                        String date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
                        String cdrId = cursor.getString(cursor.getColumnIndex(COLUMN_CDR_ID));
                        String recordPath = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_RECORD));

                        if (CallLogFormat.formatDay(Long.parseLong(date)).equalsIgnoreCase(callDate)) {
                            // Joins date and duration, e.g. date "5000" and duration "65" give
                            // "5000,65".
                            String entry = date + "," + duration;
                            calEntries.add(entry);
                            matrixCursor.addRow(new Object[]{id, number, type, callType, callRate,
                                    isVideoCall, date, duration, processedNumber, recordPath, cdrId});
                        }


                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Timber.e(Integer.toString(calEntries.size()));
        return matrixCursor;
    }

    /**
     * Copies srcFilePath 1 KB at a time into the public DCIM directory as "CallRecord_" plus the
     * source's file name, e.g. "/a/b/rec.amr" becomes DCIM/CallRecord_rec.amr. A path with no
     * slash gives lastIndexOf -1, so the whole string is used as the name. FileNotFoundException
     * reaches the caller; any other exception is logged and swallowed.
     */
    public static void copyRecording(CallLogDetailActivity callLogDetailActivity, String srcFilePath) throws FileNotFoundException {

        String fileName = srcFilePath.substring(srcFilePath.lastIndexOf('/') + 1, srcFilePath.length());
        String destFilePath = fileName;
        try {
            InputStream in = null;
            OutputStream out = null;
            try {
            in = new FileInputStream(srcFilePath);
            out = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/CallRecord_" + destFilePath);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * File.length returns 0 for a missing file, so a deleted recording reads as empty and
     * onBindViewHolder hides its play button.
     */
    public final double fileLength(String path) {
        File file = new File(path);
        double length = file.length();
        return length;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.callButton:
                // Set before the call starts, so returning here delays the reload by 700 ms.
                pendingCall = true;
                IntentUtil.sendStartCallIntent(this, number);
                break;
            case R.id.videoButton:
                pendingCall = true;
                // Video calls start only for numbers that are keys of nameMap; otherwise a short
                // toast is shown.
                if (DataCache.nameMap.containsKey(NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode()))) {
                    IntentUtil.sendStartVideoCallIntent(this, number);
                }else {
                    Toast.makeText(this,"hi",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.messageButton:
                // Mirrors onCreate: an unknown number gets a paid call, while a known one gets a
                // message intent addressed by the processed number, not the raw one.
                if (!DataCache.nameMap.containsKey(NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode()))) {
                    IntentUtil.sendStartPaidCallIntent(this, number);
                } else {
                    IntentUtil.sendStartImsIntent(this, NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode()));
                }
                break;

            case R.id.userPhoto:
                // The photo opens the contact's details by lookup key and number.
                ContactDetailsOpener.openContactDetails(this, lookupKey, number);
                break;

            default:
                break;
        }
    }

    /**
     * Draws one row per entry in callDates, reading the activity's parallel lists by position, so
     * those lists must have equal length.
     */
    public final class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.DetailViewHolder> {
        public final CallLogDetailActivity activity = CallLogDetailActivity.this;

        public LayoutInflater inflater;

        public CallLogAdapter() {
            inflater = LayoutInflater.from(CallLogDetailActivity.this);
        }

        @Override
        public final void onBindViewHolder(DetailViewHolder holder, int position) {

            String date = CallLogFormat.formatDay(callTime);
            // Every row shows the CallLogFormat.formatDay text of callTime, not of its own date, followed by the
            // row's own time in 24-hour English format, e.g. 13:05. Each callDates entry must
            // parse as a long.
            holder.dateTimeText.setText(date + " " + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Long.parseLong(callDates.get(position))));

            // Type "0" shows the outgoing icon and "1" the incoming one; any other value shows the
            // missed-call icon.
            if (callTypes.get(position).equals("0")) {
                holder.callSignIcon.setImageResource(R.drawable.outgoing_babilon);
            } else if (callTypes.get(position).equals("1")) {
                holder.callSignIcon.setImageResource(R.drawable.incoming_babilon);
            } else {
                holder.callSignIcon.setImageResource(R.drawable.missed_babilon);
            }

            // "0" shows the voice icon; any other value shows the video icon.
            if (videoFlags.get(position).equals("0")) {
                holder.videoIcon.setImageResource(R.drawable.call_recever);
            } else {
                holder.videoIcon.setImageResource(R.drawable.video_icon_48);
            }


            // Duration text must parse as a long; the formatDuration text is followed by the
            // localized minutes label.
            holder.durationText.setText(CallLogFormat.formatDuration(Long.parseLong(durations.get(position))) + " " + getString(R.string.min));
            // Holders are recycled, so the icon is reset on every bind.
            holder.soundClipButton.setImageResource(R.drawable.play_icon_babilon);
            String recordPath = recordPaths.get(position);

            // The sentinel test comes first so fileLength never sees it; the file must exist and
            // be non-empty to show the button.
            if (!recordPath.equalsIgnoreCase("NO_AUDIO_FILE_FOUND") && fileLength(recordPath) > 0) {
                holder.soundClipButton.setVisibility(View.VISIBLE);
                holder.soundClipButton.setOnClickListener(new RecordingPlayClickListener(this, holder, recordPath));
            }else {
                // Hidden and also disabled because a recycled holder may still hold the listener
                // from a row that had a recording.
                holder.soundClipButton.setVisibility(View.GONE);
                holder.soundClipButton.setClickable(false);
                holder.soundClipButton.setEnabled(false);
            }
        }

        @Override
        public final DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.call_log_detail_individual, parent, false);

            return new DetailViewHolder(view);
        }

        @Override
        public final int getItemCount() {
            int callDatesSize = callDates.size();
            return callDatesSize;
        }



        /**
         * Looks up every row view once; the audio panel and its controls are found here but start
         * hidden.
         */
        public final class DetailViewHolder extends RecyclerView.ViewHolder {

            public TextView dateTimeText;
            public TextView durationText;
            public ImageView callSignIcon, soundClipButton, videoIcon;

            public RelativeLayout playAudioLayout;
            public SeekBar seekBar;
            public TextView audioDurationText;

            public int boundPosition;

            public ImageView recordPlayButton, deleteButton, saveButton;
            public TextView sizeText;

            public DetailViewHolder(View itemView) {
                super(itemView);

                dateTimeText = itemView.findViewById(R.id.dateTime);

                durationText = itemView.findViewById(R.id.duration);
                callSignIcon = itemView.findViewById(R.id.callSign);
                soundClipButton = itemView.findViewById(R.id.soundClip);

                playAudioLayout = itemView.findViewById(R.id.playAudioLayout);
                recordPlayButton = itemView.findViewById(R.id.recordPlayButton);
                deleteButton = itemView.findViewById(R.id.delete);
                saveButton = itemView.findViewById(R.id.save);
                seekBar = itemView.findViewById(R.id.seekBar);
                audioDurationText = itemView.findViewById(R.id.audioDuration);
                sizeText = itemView.findViewById(R.id.sizeText);

                videoIcon = itemView.findViewById(R.id.isVideo);
                boundPosition = 0;
                playAudioLayout.setVisibility(View.GONE);
            }


        }
    }

    /**
     * MediaPlayer that keeps the screen on and plays on the music stream; currentState is the
     * PlaybackState of the recording it last started.
     */
    public final class CallLogPlayer extends MediaPlayer {

        public PlaybackState currentState = null;


        public CallLogPlayer() {
            super();
            this.setScreenOnWhilePlaying(true);
            this.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * Saves the current position into the state, which also updates its label, then pauses,
         * resets and shows the stop icon. reset returns the player to idle, so the next start must
         * set the data source again. progressTimer must be non-null here.
         */
        public final void resetPlayback(PlaybackState state) {
            state.setPosition(getCurrentPosition());
            pause();
            reset();
            state.playButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_icon));
            progressTimer.cancel();
        }

        public final void playRecording(final PlaybackState state) {
            try {

                // A call while playing acts as a stop, and it resets using currentState, not the
                // state passed in.
                if (isPlaying()) {
                    resetPlayback(currentState);
                } else {
                    currentState = state;
                    setDataSource(state.path);
                    this.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // After the end the player is reset, the state rewinds to 0 with the
                            // play icon, and the label shows the full duration.
                            reset();
                            state.setPosition(0);
                            state.playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_icon_babilon));
                            state.updateTimeLabel(state.duration);
                            state.seekBar.setProgress(0);
                            isPlaying = false;
                        }
                    });

                    player.prepare();
                    // intValueExact throws ArithmeticException when the saved position exceeds int
                    // range; it is caught below, skipping seek, start and the timer.
                    int position = new BigDecimal(state.position).intValueExact();

                    player.seekTo(position);
                    player.start();

                    if (progressTimer != null) {
                        progressTimer.cancel();
                    }
                    // Runs for the remaining time at 100 ms ticks, e.g. duration 30000 and
                    // position 12000 give 18000 ms, about 180 ticks.
                    progressTimer = new CountDownTimer(state.duration - position, 100) {
                        long millis = position;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The seek bar advances 100 per tick from the start position instead
                            // of reading the player, so its progress is in milliseconds; the label
                            // uses the player's real position.
                            millis = millis + 100;
                            state.setPosition(getCurrentPosition());

                            state.seekBar.setProgress((int) millis);
                        }

                        @Override
                        public void onFinish() {
                        }
                    }.start();
                    state.playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_icon));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArithmeticException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Holds one recording's path, its length in milliseconds, the saved position and the row views
     * it updates. The constructor does not set playButton, durationText or seekBar, so they must
     * be assigned before setPosition or updateTimeLabel runs.
     */
    public final class PlaybackState {
        public String path;
        public long duration;
        public long position = 0;
        public ImageView playButton;
        public TextView durationText;
        public SeekBar seekBar;

        public PlaybackState(String path) {
            this.path = path;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    // An unreadable path releases the retriever and returns with duration left at
                    // 0.
                    retriever.setDataSource(path);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    retriever.release();
                    return;
                }

                String time;
                try {
                    time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    // The retriever is released whether or not extraction succeeds.
                    retriever.release();
                }
                // Missing duration metadata makes parseLong throw; the outer catch leaves duration
                // at 0.
                this.duration = Long.parseLong(time);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Every position update also refreshes the time label.
         */
        public final void setPosition(long position) {
            this.position = position;
            updateTimeLabel(position);
        }

        // Shows the time as m:ss
        public final void updateTimeLabel(long milliSec) {

            // The cast applies to milliSec before dividing. Worked values: 75000 gives 1 and 15,
            // so "1:15"; 65000 gives 1 and 5, padded to "1:05"; zero or a negative value gives
            // "0:00".
            durationText.setText(milliSec > 0 ? (((int) milliSec / 60000)) + ":" + (((int) (milliSec % 60000) / 1000) < 10 ? ("0" + ((int) (milliSec % 60000) / 1000)) : ((int) (milliSec % 60000) / 1000) + "") : "0:00");

        }
    }
}
