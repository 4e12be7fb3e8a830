/*
 * Runs one chat screen for a single phone number: it lists the conversation, sends text, files,
 * locations and SMS, records voice notes by press-and-hold, and reports seen receipts. Each
 * outgoing action is a local broadcast on the dialer GUI action. Inbound updates such as presence,
 * typing, upload progress and captured files arrive through uiReceiver. Three loaders feed it: the
 * message query becomes messageCursor, which MessageListAdapter reads with a one-row header
 * offset; delivered rows go into seenQueue for SeenSenderThread; the contact lookup supplies name
 * and photo. onCreate must set the static phoneNumber before onCreateView registers the receiver
 * and starts the loaders, and onDestroyView undoes them.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.babilonm.app.R;
import com.google.android.gms.internal.firebase_auth_api.bf;
import com.google.android.gms.internal.firebase_auth_api.AppStrings;
import com.google.android.gms.internal.firebase_auth_api.MessageQueries;
import com.google.android.gms.internal.firebase_auth_api.ChatNumberLookups;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.account.DismissDialogListener;
import com.elvalio.itelmobiledialer.customview.LockableViewPager;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.model.MimeType;
import com.elvalio.itelmobiledialer.model.PresenceStatus;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.testunit.TimerType;
import com.elvalio.itelmobiledialer.util.AppConfig;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.CancelLocationListener;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.EmojiFormatter;
import com.elvalio.itelmobiledialer.util.IMSNetworkUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.MessageEncoder;
import com.elvalio.itelmobiledialer.util.MimeTypeResolver;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.elvalio.itelmobiledialer.util.OpenLocationSettingsListener;
import com.elvalio.itelmobiledialer.util.QueryStringEncoder;

import broadcast.LocalBroadcaster;
import presence.PresenceResolver;
import common.TextFormatter;
import conversation.ConversationHelper;
import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import fileimport.FileImportFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import app.ui.CursorAsyncLoader;
import media.MediaTabFragment;
import messaging.MessageDatabase;
import messaging.MessageEntry;
import permissions.PermissionUtils;
import app.prefs.DataCache;
import app.prefs.Prefs;
import app.prefs.UserPrefs;
import timing.TestEventTracker;
import timing.TimerRecord;
import app.transfer.ProgressTracker;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Telephone;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class MessageFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AudioRecorder.RecorderCallback {

    /**
     * Loader ids for the message list, the delivered-but-unseen messages and the contact lookup.
     * initLoader, onCreateLoader, onLoadFinished, onLoaderReset and onDestroyView all switch on
     * these same values, so they must stay distinct within the one LoaderManager.
     */
    private static final int MESSAGE_QUERY_LOADER  = 1;
    private static final int UNSEEN_MESSAGE_LOADER = 11;
    private static final int PHONE_LOOKUP_LOADER   = 111;

    /**
     * Static, so the static helpers and every instance share one current number. onCreate fills it
     * from the arguments and may swap it for resolveSubscriberNumber's result. Queries, broadcasts
     * and the adapter all read it at the moment they run.
     */
    public static String              phoneNumber;
    /**
     * Rate endpoint used by SmsRateTask. It is built once, when the class loads, from
     * DialerService.baseUrl, so a later change to baseUrl does not reach it.
     */
    public static final String        CHECK_RATE_URL   = DialerService.baseUrl + "/api/checkRate.jsp";
    /**
     * Set true in onResume and false in onPause. Because it is static, it reflects whichever chat
     * fragment instance last changed it.
     */
    public static boolean             resumed          = false;
    /**
     * Set true at the end of onCreateView and false in onDestroyView, so it tracks whether a chat
     * view currently exists rather than whether it is in front.
     */
    public static boolean             chatVisible      = false;
    /**
     * Width in dp reserved beside bubbles. onCreateView converts it with DimensionUtil.dpToPx and
     * subtracts it from the screen width to get maxMediaWidth.
     */
    public static float               audioInfoWidthDp = 150.0F;
    /**
     * Encryption flag sent with every outgoing IM and file upload. It is stored as isEncrypted on
     * file log entries and appended to the broadcast arrays as text, so the value 1 travels as the
     * string 1.
     */
    public static int                 encryptionMode   = 1;

    public ImageView             cameraBottom;
    public TextView              smsCostView;
    public LinearLayout          moreOptionsLayout;
    public View                  editButton;
    public LinearLayout          sendingLayout;
    public View                  copyButton;
    public View                  forwardButton;
    /**
     * Drag state for the record button. slideStarted is set on the first ACTION_MOVE of a gesture,
     * and touchStartX keeps the raw x at that moment, so later moves measure how far the finger
     * has travelled left. Both are cleared when the finger lifts or the slide cancels.
     */
    public boolean               slideStarted;
    public View                  reportButton;
    public float                 touchStartX;
    public ImageView             homeUpView;
    public View                  searchToolbar;
    public TextView              typingStatusView;
    public View                  normalToolbar;
    public TextView              nameView;
    public View                  actionToolbar;
    public ImageView             onlineStatusView;
    public LockableViewPager     optionsPager;
    public TextView              lastOnlineView;
    public TabLayout             optionsTabs;
    public ImageView             moreView;
    public TabPagerAdapter       optionsAdapter;
    public ImageView             attachView;
    /**
     * Main-looper handler that runs blinkRunnable while recording; the touch listener removes the
     * runnable from the same handler on release or cancel.
     */
    public Handler               blinkHandler;
    public ImageView             callView;
    public FrameLayout           quoteHolder;
    public ImageView             videoCallView;
    public ImageView             searchUpView;
    public ImageView             searchDownView;
    public ImageView             blinkerView;
    public View                  popUpAnchor;
    /**
     * Starts running as soon as onCreateView constructs it. onDestroyView stops it by clearing
     * running and then interrupting it.
     */
    public SeenSenderThread      seenThread;
    public RelativeLayout        messageWindow;
    public EmojIconActions       keyboardPanel;
    public ImageView             backgroundView;
    /**
     * Countdown created for each typing notice. uiReceiver cancels the previous one before
     * starting a new one, so only one runs at a time.
     */
    public TypingStatusTimer     typingTimer;
    public AudioRecorder         recorder;
    public TextView              recordingTimeView;
    /**
     * Single player shared by every audio row. A play tap in any row calls releasePlayer first, so
     * at most one clip plays; releasePlayer sets the field back to null.
     */
    public MediaPlayer           mediaPlayer;
    public EditText              searchEdit;
    public TextSwitcher          selectionCountView;
    public Thread                audioThread;
    public ImageButton           sendButton;
    public boolean               smsMode;
    public int                   chatType;
    public View                  rootView;
    public View                  infoButton;
    public String                contactName;
    public String                photoUri;
    public Bitmap                contactPhoto;
    /**
     * Cursor from the message loader, read directly by MessageListAdapter. It is null before the
     * first load and after onLoaderReset. Binding moves its position, so no code may assume it
     * stays on one row between calls.
     */
    public Cursor                messageCursor;
    public RecyclerView          messageList;
    public MessageListAdapter    messageAdapter;
    public LinearLayoutManager   layoutManager;
    public EmojiconEditText      messageInput;
    public InputMethodManager    inputMethodManager;
    public Handler               handler;
    /**
     * onCreate sets this true before any view is built. The send, upload, location and recording
     * paths all branch on it.
     */
    public boolean               imsEnabled;
    public String                ownPhotoUri;
    /**
     * 300 dp in pixels, which onCreate rounds from the display density.
     */
    public int                   mediaWidthPx;
    public String                titleText;
    public int                   screenWidth;
    /**
     * Screen width minus audioInfoWidthDp, in pixels. It caps the text bubble width in showText
     * and feeds the placeholder sizing in the download, receiving and retry views.
     */
    public int                   maxMediaWidth;
    public ImageView             emojiButton;
    /**
     * Files waiting to go out with the next send action. sendMessage sends each through
     * sendFileMessage and empties the list; onBackPressed empties it when the options pager
     * closes. It may be null.
     */
    public ArrayList<String>     pendingFiles      = null;
    /**
     * Row count from the last message load. onLoadFinished scrolls to the bottom only when the new
     * count differs from it.
     */
    public int                   lastMessageCount  = 0;
    /**
     * Selection state for long-press actions. selectedIds holds the callerIds of the chosen rows,
     * and selectionMode decides whether taps toggle selection or open content. resetInput clears
     * both.
     */
    public boolean               selectionMode     = false;
    public ArrayList<String>     selectedIds       = new ArrayList<>();
    /**
     * Current search query. showText highlights matches while it is non-empty; resetToolbar and
     * the long-press handler clear it.
     */
    public String                searchText        = "";
    /**
     * Which toolbar is showing. When it is not Normal, onBackPressed returns it to Normal before
     * doing anything else.
     */
    public ToolBarType           toolBarType       = ToolBarType.Normal;
    public int                   pendingCount      = 0;

    /**
     * Handles every broadcast on the two actions registered in onCreateView. The extras are tested
     * in a fixed order and only the first matching key acts, so an intent carrying both a status
     * change and a file path only refreshes the header.
     */
    public BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("status_changed")) {
                    updateHeader();
                } else if (extras.containsKey("TOP_BAR_INFO_CHANGED")) {
                    updateHeader();
                } else if (extras.containsKey("resultFilePath")) {
                    // A captured file that arrives with a non-empty caption is logged and uploaded
                    // here together with the caption. A missing or empty caption falls through to
                    // sendFileMessage, which sends the file alone.
                    if (extras.containsKey("caption") && !TextUtils.isEmpty(extras.getString("caption"))) {
                        String filePath = extras.getString("resultFilePath");
                        String caption = extras.getString("caption");
                        // The network check comes first. With no connection nothing is logged, so
                        // no pending row appears for a file that was never handed off.
                        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                            showNoInternetDialog();
                        } else if (imsEnabled) {
                            MessageEntry messageEntry = new MessageEntry();
                            // Caption and path share one content string, separated by five colons.
                            // The path /a.jpg with caption hi becomes
                            // senderSendFILESender:{{{/a.jpg:::::hi}}}, and the retry button later
                            // splits on the same separator to recover the caption.
                            messageEntry.content = "senderSendFILESender:{{{" + filePath + ":::::" + caption + "}}}";
                            messageEntry.number = phoneNumber;
                            messageEntry.time = System.currentTimeMillis();
                            messageEntry.type = 0;
                            messageEntry.status = 0;
                            // Delivery status -1 makes bindRetryButtons show the progress view for
                            // this outgoing file until the status changes.
                            messageEntry.deliveryStatus = -1;
                            // Message id. The long time and the number concatenate as text, then
                            // NetworkUtil.getUniqueId's value is appended. The same id keys the
                            // upload broadcast and the progress updates.
                            messageEntry.callerId = System.currentTimeMillis() + messageEntry.number
                                    + NetworkUtil.getUniqueId();
                            messageEntry.filePath = filePath;
                            messageEntry.isEncrypted = encryptionMode;
                            // The log row is written before the upload broadcast, so the pending
                            // message is already in the database when the upload starts reporting
                            // progress against its callerId.
                            MessageDatabase.getInstance(getActivity()).createMessageLog(messageEntry);
                            sendFileUploadWithCaption("fileupload", phoneNumber, "", filePath, messageEntry.callerId,
                                    caption, encryptionMode);
                        } else {
                            showAlert("File transfer is not available for this user.");
                        }
                    } else {
                        sendFileMessage(extras.getString("resultFilePath"));
                    }
                } else if (extras.containsKey("location")) {
                    sendLocationMessage(extras.getString("location"));
                } else if (extras.containsKey("LOCATION_REQUEST")) {
                    sendLocationMessage(extras.getString("LOCATION_REQUEST"));
                } else if (extras.containsKey("TYPE_CHAT_BACKGROUND_CHANGED")) {
                    updateBackground();
                } else if (extras.containsKey("typing_mesage")) {
                    // Typing notices count only when there is no groupID, the notice comes from
                    // the number on screen, and this is an IM chat with chatType 1. Group notices
                    // and notices from other numbers are dropped.
                    String typingNumber = extras.getString("typing_mesage");
                    if (TextUtils.isEmpty(extras.getString("groupID")) && typingNumber.equals(phoneNumber)) {
                        if (imsEnabled && chatType == 1) {
                            ContactLookup.getContactName(getActivity(), phoneNumber);
                            String typingText = getString(R.string.typing);
                            // Cancelling the previous countdown before starting a new one keeps a
                            // single timer, so each fresh typing notice restarts the countdown.
                            CountDownTimer timer = typingTimer;
                            if (timer != null) {
                                timer.cancel();
                            }
                            typingStatusView.setText(typingText);
                            typingStatusView.setVisibility(View.VISIBLE);
                            lastOnlineView.setVisibility(View.GONE);
                            typingTimer = new TypingStatusTimer(MessageFragment.this);
                            typingTimer.start();
                        }
                    }
                } else if (extras.containsKey("PROGRESS")) {
                    // Upload or download progress, keyed by the message callerId. Rows bind their
                    // progress text to the same key through ProgressTracker.bindView. Both extras
                    // must be present, or the update is dropped.
                    String progress = extras.getString("PROGRESS");
                    String callerId = extras.getString("CALLER_ID");
                    if (callerId != null && progress != null) {
                        Timber.d(" prog " + progress + "   callerd " + callerId);
                        ProgressTracker.updateProgress(callerId, progress);
                    }
                }
            }
        }
    };
    /**
     * Contact lookup key, filled in by the phone lookup loader. It stays empty when the number has
     * no contact row.
     */
    public String  lookupKey      = "";
    /**
     * micVisible is set false after a text send, and back to true when the record button is
     * released or a slide cancels while the input is empty.
     */
    public boolean micVisible     = true;
    /**
     * Cleared when the slide-to-cancel threshold is crossed, so further ACTION_MOVE events in the
     * same gesture are ignored. The next ACTION_DOWN sets it again.
     */
    public boolean recordAllowed  = true;

    /**
     * afterTextChanged installs this listener once the input holds text, in place of the touch
     * listener. With text it sends; with an empty input in an IM chat it starts the recorder
     * instead.
     */
    public View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageInput.getText().length() != 0) {
                sendMessage(MessageFragment.this);
            } else if (!smsMode && imsEnabled) {
                recorder.start();
            }
        }
    };

    /**
     * Press-and-hold voice recording on the send button. ACTION_DOWN with an empty input starts
     * recording and the blinker, and with text it sends. ACTION_UP restores the input bar and
     * stops the recorder. ACTION_MOVE drags the button left and cancels once it passes the
     * recording info panel.
     */
    public View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // Any open attachment panel closes at the start of a press, whether the press
                // records or sends.
                if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
                    toggleMoreOptions();
                }
                if (messageInput.getText().length() == 0) {
                    Timber.d("On touch: ACTION_DOWN: false   false");
                    // The enlarged button and the pressed icon mark a live recording; ACTION_UP
                    // and the cancel branch set the scale back to 1.0.
                    v.setScaleX(1.4F);
                    v.setScaleY(1.4F);
                    sendButton.setImageResource(R.drawable.recorder_icon_pressed);
                    sendingLayout.setVisibility(View.GONE);
                    rootView.findViewById(R.id.ll_audio_record_info).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.image_view_slide_to_cancel).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.textViewSlideToCancel).setVisibility(View.VISIBLE);
                    // Each new press re-enables slide tracking, even if the previous gesture ended
                    // in a cancel.
                    recordAllowed = true;
                    recorder.start();
                    // The first blink comes 300 ms after the press; blinkRunnable then reposts
                    // itself at the same interval.
                    blinkHandler.postDelayed(blinkRunnable, 300L);
                } else {
                    sendMessage(MessageFragment.this);
                }
                // Returning true for ACTION_DOWN claims the gesture, which is what lets this
                // listener receive the matching ACTION_MOVE and ACTION_UP events.
                return true;
            }
            // On release the layout returns to the normal input bar only when the input is still
            // empty. The recorder is stopped and the blinker halted in every case, including after
            // a cancel.
            if (action == MotionEvent.ACTION_UP) {
                Timber.d("On touch: ACTION_UP: false   false");
                Timber.d("Event duration: " + (event.getEventTime() - event.getDownTime()));
                if (messageInput.getText().length() == 0) {
                    v.setScaleX(1.0F);
                    v.setScaleY(1.0F);
                    sendButton.setImageResource(R.drawable.recorder_icon);
                    sendingLayout.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.ll_audio_record_info).setVisibility(View.GONE);
                    rootView.findViewById(R.id.image_view_slide_to_cancel).setVisibility(View.GONE);
                    rootView.findViewById(R.id.textViewSlideToCancel).setVisibility(View.GONE);
                    slideStarted = false;
                    // The drag moves the button through its right margin, so release resets that
                    // margin to 8 px and the button returns to its resting place.
                    RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) rootView
                            .findViewById(R.id.rl_im_send_or_audio_record_container).getLayoutParams();
                    imageParam.setMargins(0, 0, 8, 0);
                    rootView.findViewById(R.id.rl_im_send_or_audio_record_container).setLayoutParams(imageParam);
                }
                if (messageInput.getText().length() == 0) {
                    if (!micVisible) micVisible = true;
                }
                recorder.stop();
                blinkHandler.removeCallbacks(blinkRunnable);
                blinkerView.setVisibility(View.VISIBLE);
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // Only a gesture that started recording and has not been cancelled reacts to
                // movement. The first move records the starting x.
                if (recordAllowed && messageInput.getText().length() == 0) {
                    if (!slideStarted) {
                        slideStarted = true;
                        touchStartX = event.getRawX();
                    }
                    Timber.d("RawX: " + event.getRawX() + "audio width: "
                            + rootView.findViewById(R.id.ll_audio_record_info).getWidth() + "  "
                            + DimensionUtil.dpToPx(100.0F, getActivity()));
                    // buttonLeft estimates the button's left edge from the finger position. With
                    // rawX 700, a 200 px container and a 120 px button it is 620. Cancel triggers
                    // once it falls below 16 dp plus the recording panel width, for example 48 +
                    // 400 = 448, which happens once rawX drops under 528.
                    float buttonLeft = event.getRawX()
                            - rootView.findViewById(R.id.rl_im_send_or_audio_record_container).getWidth()
                            + rootView.findViewById(R.id.ic_im_send_or_audio_record).getWidth();
                    int audioInfoWidth = rootView.findViewById(R.id.ll_audio_record_info).getWidth();
                    if (buttonLeft < DimensionUtil.dpToPx(16.0F, getActivity()) + audioInfoWidth) {
                        // Slid far enough to the left: cancel the recording
                        v.clearAnimation();
                        v.setScaleX(1.0F);
                        v.setScaleY(1.0F);
                        sendButton.setImageResource(R.drawable.recorder_icon);
                        // With recordAllowed false, later moves in this gesture neither redraw nor
                        // cancel again.
                        recordAllowed = false;
                        sendingLayout.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.ll_audio_record_info).setVisibility(View.GONE);
                        rootView.findViewById(R.id.image_view_slide_to_cancel).setVisibility(View.GONE);
                        rootView.findViewById(R.id.textViewSlideToCancel).setVisibility(View.GONE);
                        slideStarted = false;
                        RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) rootView
                                .findViewById(R.id.rl_im_send_or_audio_record_container).getLayoutParams();
                        imageParam.setMargins(0, 0, 8, 8);
                        rootView.findViewById(R.id.rl_im_send_or_audio_record_container).setLayoutParams(imageParam);
                        if (messageInput.getText().length() == 0 && !micVisible) {
                            micVisible = true;
                        }
                        // cancel discards the clip. The later ACTION_UP of the same gesture still
                        // calls stop and resets the layout.
                        recorder.cancel();
                        blinkHandler.removeCallbacks(blinkRunnable);
                        blinkerView.setVisibility(View.VISIBLE);
                    } else {
                        // touchDiff is how far the finger has moved left since the first move. It
                        // is applied as the container's right margin so the button follows the
                        // finger: a start at 900 and a current x of 820 give an 80 px margin.
                        int touchDiff = (int) (touchStartX - event.getRawX());
                        int recordButtonContainerWidth = rootView
                                .findViewById(R.id.rl_im_send_or_audio_record_container).getWidth();
                        rootView.findViewById(R.id.rl_im_send_or_audio_record_container).getHeight();
                        Timber.d("recordButtonContainerWidth:" + recordButtonContainerWidth);
                        RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) rootView
                                .findViewById(R.id.rl_im_send_or_audio_record_container).getLayoutParams();
                        imageParam.setMargins(0, 0, touchDiff, 0);
                        rootView.findViewById(R.id.rl_im_send_or_audio_record_container).setLayoutParams(imageParam);
                        ((RelativeLayout.LayoutParams) rootView.findViewById(R.id.ll_audio_record_info)
                                .getLayoutParams()).setMargins(0, 0, 0, 0);
                    }
                }
            }
            // Other actions, and every ACTION_MOVE, return false.
            return false;
        }
    };
    /**
     * True while a search is in progress; resetToolbar clears it.
     */
    public boolean                     searchActive      = false;
    /**
     * CallerIds waiting for a seen receipt. The unseen-message loader fills the queue and
     * SeenSenderThread drains it.
     */
    public ArrayBlockingQueue<String>  seenQueue         = new ArrayBlockingQueue<>(100);
    public bf                          debugLogger       = new bf("messageQuote");
    /**
     * Adapter position drawn with the highlight overlay outside selection mode, or -1 for none.
     * scrollToPosition sets it and resetToolbar clears it.
     */
    public int                         highlightPosition = -1;

    // Toggles the recording indicator while a voice message is being recorded
    public Runnable blinkRunnable = new Runnable() {
        @Override
        public final void run() {
            Timber.d("Switching blinker visibility");
            if (blinkerView.getVisibility() == View.VISIBLE) {
                blinkerView.setVisibility(View.INVISIBLE);
            } else {
                blinkerView.setVisibility(View.VISIBLE);
            }
            // Because the runnable reposts itself, the blinker keeps toggling until ACTION_UP or a
            // slide cancel calls removeCallbacks. One on-off cycle lasts 600 ms.
            blinkHandler.postDelayed(blinkRunnable, 300L);
        }
    };

    static {
        new HashMap<>();
    }

    /**
     * Opens an attachment option. Option 1 is the camera: on Android 6.0 and later, if any startup
     * permission is missing, it requests them first. The reply arrives in
     * onRequestPermissionsResult under request code 4, which opens the camera only when all are
     * granted. Any other option shows that page of the options pager.
     */
    public static void showMediaOption(MessageFragment fragment, int option) {
        if (fragment.moreOptionsLayout.getVisibility() == View.VISIBLE) {
            fragment.toggleMoreOptions();
        }
        if (option == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && PermissionUtils.getStartupPermissions(fragment.getActivity()).length > 0) {
                Timber.i("Required permissions not granted. Requesting permissions.");
                fragment.requestPermissions(PermissionUtils.getStartupPermissions(fragment.getActivity()), 4);
            } else {
                fragment.openCamera();
            }
        } else {
            // Switching without smooth scroll jumps straight to the page. For option 4 that is the
            // FileImportFragment page of TabPagerAdapter.
            fragment.optionsPager.setCurrentItem(option, false);
            fragment.optionsPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the info and edit buttons out over 250 ms and posts HideActionButtonsRunnable to run
     * as the animation ends. Selection handlers call it when a second row joins the selection.
     */
    public static void hideActionButtons(MessageFragment fragment) {
        ViewAnimations.animate(fragment.infoButton, 250L, 0.0F, 0.0F);
        ViewAnimations.animate(fragment.editButton, 250L, 0.0F, 0.0F);
        fragment.handler.postDelayed(new HideActionButtonsRunnable(fragment), 250L);
    }

    /**
     * Recomputes which action buttons fit the selection. It queries the message and MIME types of
     * all selected callerIds and treats a MIME type of Unknown as plain text, the only kind that
     * can be copied or edited. One selected row shows report for incoming and info plus edit for
     * outgoing. Several rows hide info, edit and report and allow copy only if every row is text.
     * The query cursor is closed at the end.
     */
    public static void updateSelectionActions(MessageFragment fragment) {
        Cursor cursor = MessageQueries.messageAndMimeTypes(fragment.selectedIds);
        int size = fragment.selectedIds.size();
        boolean allText = true;
        // A single selection looks only at the first row the query returns.
        if (size == 1) {
            if (cursor != null && cursor.moveToFirst() && cursor.moveToFirst()) {
                int msgType = cursor.getInt(cursor.getColumnIndex("messagetype"));
                MimeType mType = MimeTypeResolver.fromMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                if (mType != MimeType.Unknown) {
                    fragment.copyButton.setVisibility(View.GONE);
                    fragment.editButton.setVisibility(View.GONE);
                } else {
                    fragment.copyButton.setVisibility(View.VISIBLE);
                    fragment.editButton.setVisibility(View.VISIBLE);
                }
                // Message type 1 is handled as incoming: info and edit fade out, report fades in,
                // and IncomingSelectionRunnable runs after the 250 ms animation.
                if (msgType == 1) {
                    ViewAnimations.animate(fragment.infoButton, 250L, 0.0F, 0.0F);
                    ViewAnimations.animate(fragment.editButton, 250L, 0.0F, 0.0F);
                    ViewAnimations.animate(fragment.reportButton, 250L, 1.0F, 1.0F);
                    fragment.handler.postDelayed(new IncomingSelectionRunnable(fragment), 250L);
                } else {
                    // Outgoing row: info is shown, edit only for text, and report is hidden.
                    fragment.infoButton.setVisibility(View.VISIBLE);
                    if (mType != MimeType.Unknown) {
                        fragment.editButton.setVisibility(View.GONE);
                    } else {
                        fragment.editButton.setVisibility(View.VISIBLE);
                    }
                    fragment.reportButton.setVisibility(View.GONE);
                    ViewAnimations.animate(fragment.infoButton, 250L, 1.0F, 1.0F);
                    ViewAnimations.animate(fragment.editButton, 250L, 1.0F, 1.0F);
                    ViewAnimations.animate(fragment.reportButton, 250L, 0.0F, 0.0F);
                }
            }
        } else {
            // The loop stops at the first non-text row, so one image among ten text messages hides
            // the copy button. If the query is null or empty, the copy button keeps its previous
            // state.
            if (cursor != null && cursor.moveToFirst() && cursor.moveToFirst()) {
                do {
                    if (MimeTypeResolver.fromMimeType(cursor.getString(cursor.getColumnIndex("mime_type")))
                            != MimeType.Unknown) {
                        allText = false;
                        break;
                    }
                } while (cursor.moveToNext());
                if (allText) {
                    fragment.copyButton.setVisibility(View.VISIBLE);
                } else {
                    fragment.copyButton.setVisibility(View.GONE);
                }
            }
            // These fades and MultiSelectionRunnable run whether or not the query returned rows.
            ViewAnimations.animate(fragment.infoButton, 250L, 0.0F, 0.0F);
            ViewAnimations.animate(fragment.editButton, 250L, 0.0F, 0.0F);
            ViewAnimations.animate(fragment.reportButton, 250L, 0.0F, 0.0F);
            fragment.handler.postDelayed(new MultiSelectionRunnable(fragment), 250L);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The TextSwitcher animates between its two child views when the count text changes.
     */
    public static void updateSelectionCount(MessageFragment fragment) {
        fragment.selectionCountView.setText("" + fragment.selectedIds.size());
    }

    /**
     * Builds a geo URI with a labelled query and zoom 16, restricted to the maps app package, and
     * shows an alert when no activity can handle it. For latitude 1.5 and longitude 2.5 the query
     * text before encoding is 1.5,2.5(label). Any exception is printed and the tap does nothing.
     */
    public static void openLocationInMaps(MessageFragment fragment, double latitude, double longitude) {
        try {
            String label = fragment.getString(R.string.selected_location);
            String uriBegin = "geo:" + latitude + "," + longitude;
            Uri uri = Uri.parse(uriBegin + "?q=" + Uri.encode(latitude + "," + longitude + "(" + label + ")") + "&z=16");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                fragment.startActivity(mapIntent);
            } else {
                fragment.showAlert(fragment.getString(R.string.can_not_open_maps_app));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the dialer side to retry a download. The array holds the number, an empty message, the
     * file path, the callerId and the message content, in that order.
     */
    public static void sendFileDownloadRetry(MessageFragment fragment, String number, String filePath,
                                             String callerId, String content) {
        Intent sendIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        sendIntent.putExtra("filedownloadretry", new String[]{number, "", filePath, callerId, content});
        LocalBroadcaster.getInstance(fragment.getActivity()).sendBroadcast(sendIntent);
    }

    /**
     * Static send path for the text box. Non-blank text goes out as an IM when chatType is 1, or
     * as an encoded SMS otherwise; the saved draft is then cleared and the box emptied.
     * Independently of the text, in an IM chat any pending files are sent one by one, and the list
     * and the gallery selection are cleared.
     */
    public static void sendMessage(MessageFragment fragment) {
        if (fragment.messageInput.getText().toString().trim().length() > 0) {
            DraftStore.clearDraft(phoneNumber);
            // The IM branch sends the untrimmed text, while both SMS branches send the trimmed
            // text through MessageEncoder.
            if (fragment.imsEnabled) {
                if (fragment.chatType == 1) {
                    fragment.sendImMessage(phoneNumber, fragment.messageInput.getText().toString(), encryptionMode);
                    Timber.d("Type: IMS Number: " + phoneNumber + " Message: "
                            + fragment.messageInput.getText().toString().trim());
                } else {
                    fragment.sendSms(phoneNumber,
                            MessageEncoder.encode(fragment.messageInput.getText().toString().trim()));
                    Timber.e("sssssssssssssssssms sent");
                }
            } else {
                // Outside IM mode the trimmed text must be under 500 bytes in the platform
                // charset. On Android that is UTF-8, so 250 two-byte Cyrillic letters already
                // reach 500 and are refused with a toast, and the input is left as it was.
                if (fragment.messageInput.getText().toString().trim().getBytes().length >= 500) {
                    Toast.makeText(fragment.getActivity(), "Text too long!!", Toast.LENGTH_LONG).show();
                    return;
                }
                fragment.sendSms(phoneNumber, MessageEncoder.encode(fragment.messageInput.getText().toString().trim()));
            }
            // Clearing the box fires afterTextChanged, which switches the button back to record
            // mode in an IM chat.
            fragment.messageInput.setText("");
            fragment.micVisible = false;
        }
        // This part runs whether or not text was sent, so a call with an empty box still delivers
        // pending files.
        if (fragment.imsEnabled) {
            ArrayList<String> files = fragment.pendingFiles;
            if (files != null) {
                for (String fileUri : files) {
                    fragment.sendFileMessage(fileUri);
                }
                fragment.pendingFiles.clear();
                // current is the options pager's primary page. Clearing a GalleryFragment's
                // selection keeps it in step with the emptied list.
                Fragment current = fragment.optionsAdapter.current;
                if (current != null && current instanceof GalleryFragment) {
                    ((GalleryFragment) current).clearSelection();
                }
            }
        }
    }

    /**
     * onCreate reads these arguments back under the same keys; a null number there finishes the
     * host activity.
     */
    public static MessageFragment newInstance(String phoneNumber, boolean isSmsRequest) {
        MessageFragment messageFragment = new MessageFragment();
        Bundle          args            = new Bundle();
        args.putString("PhoneNumber", phoneNumber);
        args.putBoolean("ARG_IS_SMS", isSmsRequest);
        messageFragment.setArguments(args);
        return messageFragment;
    }

    /**
     * Removes the fragment tagged MessageQuoteTag from the activity's fragment manager and hides
     * its holder. onOptionSelected calls this for option 49.
     */
    public final void hideQuoteFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction fragTransaction = fm.beginTransaction();
        fragTransaction.remove(getActivity().getSupportFragmentManager().findFragmentByTag("MessageQuoteTag"));
        fragTransaction.commit();
        quoteHolder.setVisibility(View.GONE);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case MESSAGE_QUERY_LOADER:
                return new CursorAsyncLoader(getActivity()) {
                    @Override
                    public final Cursor loadInBackground() {
                        // Starts a timing record for the list load; onLoadFinished stamps the end
                        // time the first time the load completes.
                        TimerType type = TimerType.SINGLE_MESSAGE_WINDOW_MESSAGE_LIST_LOADER;
                        TimerRecord timer = new TimerRecord(type);
                        timer.timing.startTime = System.currentTimeMillis();
                        TestEventTracker.Registry.timers.put(type, timer);
                        TestEventTracker.Registry.setActive(type, true);
                        Timber.i("in MESSAGE_QUERY_LOADER");
                        // A SQLException leaves the cursor null, and no observer is registered.
                        Cursor cursor = null;
                        try {
                            // The query reads the static phoneNumber when the load runs, so each
                            // reload follows the number current at that time.
                            cursor = MessageDatabase.getInstance(MessageFragment.this.getActivity())
                                    .getMessagesForNumber(phoneNumber, smsMode);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) {
                            registerContentObserver(cursor, MessageDatabase.messageUri);
                            AppLog.logCursor(cursor);
                        }
                        return cursor;
                    }
                };

            case UNSEEN_MESSAGE_LOADER:
                return new CursorAsyncLoader(getActivity()) {
                    @Override
                    public final Cursor loadInBackground() {
                        Cursor cursor;
                        try {
                            cursor = MessageDatabase.getInstance(MessageFragment.this.getActivity())
                                    .getDeliveredMessages(phoneNumber);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            cursor = null;
                        }
                        // Only an open cursor gets an observer; a null cursor is handed to
                        // onLoadFinished as it is.
                        if (cursor != null && !cursor.isClosed()) {
                            registerContentObserver(cursor, MessageDatabase.messageUri);
                        }
                        return cursor;
                    }
                };

            case PHONE_LOOKUP_LOADER:
                // The number is URI-encoded and appended to the filter URI. The projection asks
                // for photo URI, display name, id and lookup key, which onLoadFinished reads by
                // their column names photo_uri, display_name, _id and lookup.
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                String[] projection = new String[]{ContactsContract.PhoneLookup.PHOTO_URI,
                        ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.LOOKUP_KEY};
                Timber.i("in PHONE_LOOKUP_LOADER");
                return new CursorLoader(getActivity(), uri, projection, null, null, null);

            default:
                return null;
        }
    }

    /**
     * Logs an outgoing file message and asks the dialer side to upload it. It stops with the
     * no-internet dialog when offline and with an alert when IM is off. The content wraps the path
     * as senderSendFILESender:{{{path}}} with no five-colon separator, which the retry button
     * reads as a file without a caption.
     */
    public final void sendFileMessage(String outPutFile) {
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            showNoInternetDialog();
            return;
        }
        if (imsEnabled) {
            // Store the message log first, then hand the file to the dialer for upload
            MessageEntry messageEntry = new MessageEntry();
            messageEntry.content = "senderSendFILESender:{{{" + outPutFile + "}}}";
            messageEntry.number = phoneNumber;
            messageEntry.time = System.currentTimeMillis();
            messageEntry.type = 0;
            messageEntry.status = 0;
            messageEntry.deliveryStatus = -1;
            // callerId is the time in ms, the number and NetworkUtil.getUniqueId's value
            // concatenated as text. It keys the upload broadcast, the progress updates and the
            // retries for this message.
            messageEntry.callerId = System.currentTimeMillis() + messageEntry.number + NetworkUtil.getUniqueId();
            messageEntry.filePath = outPutFile;
            messageEntry.isEncrypted = encryptionMode;
            MessageDatabase.getInstance(getActivity()).createMessageLog(messageEntry);
            sendFileUpload(phoneNumber, "", outPutFile, messageEntry.callerId, encryptionMode);
        } else {
            showAlert("File transfer is not available for this user.");
        }
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        if (id == MESSAGE_QUERY_LOADER) {
            TimerType type = TimerType.SINGLE_MESSAGE_WINDOW_MESSAGE_LIST_LOADER;
            // The end time is stamped only once per record, so later reloads from the content
            // observer do not move it. The timer is marked inactive in every case.
            if (TestEventTracker.Registry.timers.containsKey(type)) {
                TimerRecord timer = TestEventTracker.Registry.timers.get(type);
                if (!timer.finished) {
                    timer.timing.endTime = System.currentTimeMillis();
                    timer.finished = true;
                }
                TestEventTracker.Registry.setActive(type, false);
            } else {
                TestEventTracker.Registry.setActive(type, false);
            }
            // The adapter reads messageCursor directly, so swapping the field and notifying is the
            // whole refresh.
            messageCursor = cursor;
            messageAdapter.notifyDataSetChanged();
            // Scrolling happens only when the count changes. Going from 10 to 11 messages makes
            // the adapter count 12 including the header row, so it scrolls to position 11, the
            // newest message.
            if (lastMessageCount != cursor.getCount() && layoutManager.getItemCount() > 0) {
                lastMessageCount = cursor.getCount();
                layoutManager.scrollToPosition(layoutManager.getItemCount() - 1);
                // When exactly one message is on record, a history request is broadcast with the
                // oldest stored timestamp as text. With no stored value it sends -1.
                if (cursor.getCount() == 1 && phoneNumber != null) {
                    Intent intent = new Intent("SEND_IM_USER_HISTORY_REQUEST_ACTION");
                    intent.putExtra("USER_HISTORY_REQUEST_END_TIME",
                            "" + getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                                    .getLong("USER_HISTORY_OLDEST_TIMESTAMP", -1L));
                    intent.putExtra("KEY_NUMBER", phoneNumber);
                    LocalBroadcaster.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        } else if (id == UNSEEN_MESSAGE_LOADER) {
            // The cursor is walked from its first row; a closed or empty cursor queues nothing.
            if (!cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    // seenQueue holds at most 100 ids. offer skips an id when the queue is full
                    // instead of throwing.
                    seenQueue.offer(cursor.getString(cursor.getColumnIndex("callerid")));
                    Timber.i("onLoadFinished in UNSEEN_MESSAGE_LOADER: " + seenQueue.size());
                } while (cursor.moveToNext());
            }
        } else if (id == PHONE_LOOKUP_LOADER) {
            Timber.i("onLoadFinished in MESSAGE_QUERY_LOADER");
            if (cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex("display_name"));
                cursor.getLong(cursor.getColumnIndex("_id"));
                lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
                photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                // A stored profile picture path, when present, replaces the contact's own photo
                // URI. The adapter uses photoUri for incoming avatars.
                String savedPhotoUri = ChatNumberLookups.profilePicturePath(getActivity(), phoneNumber);
                if (savedPhotoUri != null) {
                    photoUri = savedPhotoUri;
                }
                FragmentActivity activity = getActivity();
                String number = phoneNumber;
                Bitmap photo;
                try {
                    // Photo choice: the saved profile picture file, decoded and scaled to 96 by
                    // 96, when it exists and decodes; otherwise the contact's photo. Any exception
                    // leaves no photo.
                    File file = FileTransferTask.getProfilePictureFile(activity, number);
                    if (file.exists()) {
                        Bitmap decoded = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath());
                        photo = decoded == null ? ContactLookup.getContactPhoto(activity, number)
                                : Bitmap.createScaledBitmap(decoded, 96, 96, true);
                    } else {
                        photo = ContactLookup.getContactPhoto(activity, number);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    photo = null;
                }
                contactPhoto = photo;
                if (MessageDatabase.getInstance(getActivity()).subscriberExists(phoneNumber)) {
                    getActivity().setTitle(contactName);
                    titleText = contactName;
                } else {
                    titleText = contactName;
                    getActivity().setTitle(titleText);
                }
                if (contactPhoto != null) {
                    // Draws the photo into a 75 by 75 bitmap clipped to a circle centred at (75 -
                    // 1) / 2 = 37.0 with radius 75 / 2 = 37.5. The whole source photo is scaled
                    // into the full square.
                    Bitmap roundAvatar = Bitmap.createBitmap(75, 75, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(roundAvatar);
                    Path path = new Path();
                    float size = 75;
                    float center = (size - 1.0F) / 2.0F;
                    path.addCircle(center, center, Math.min(size, size) / 2.0F, Path.Direction.CCW);
                    canvas.clipPath(path);
                    canvas.drawBitmap(contactPhoto, new Rect(0, 0, contactPhoto.getWidth(), contactPhoto.getHeight()),
                            new Rect(0, 0, 75, 75), null);
                    new BitmapDrawable(getResources(), roundAvatar);
                }
                titleText = contactName;
            } else {
                contactName = null;
                contactPhoto = null;
                if (MessageDatabase.getInstance(getActivity()).subscriberExists(phoneNumber)) {
                    getActivity().setTitle(phoneNumber);
                    titleText = phoneNumber;
                } else {
                    titleText = phoneNumber;
                    getActivity().setTitle(titleText);
                }
                contactName = titleText;
            }
            // The header and the list are refreshed last because both read the name and photo
            // fields set above.
            updateHeader();
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Retries an upload with a four-item array: number, empty message, path and callerId. Unlike
     * the captioned retry in bindRetryButtons, it carries no caption.
     */
    public final void sendFileUploadRetry(String number, String message, String filePath, String callerId) {
        Intent sendIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        sendIntent.putExtra("fileuploadretry", new String[]{number, "", filePath, callerId});
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(sendIntent);
    }

    /**
     * The six-item array is the number, an empty message, the path, the message id, an empty
     * caption and the encryption mode as text. sendFileUploadWithCaption fills the fifth slot
     * instead.
     */
    public final void sendFileUpload(String phoneNumber, String message, String filePath, String mid, int encryptionMode) {
        Timber.d("File TransfersendIntentMessageFileUploadToDialer");
        Intent sendIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        sendIntent.putExtra("fileupload", new String[]{phoneNumber, "", filePath, mid, "", "" + encryptionMode});
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(sendIntent);
    }

    /**
     * Same array as sendFileUpload, with the caption in the fifth slot.
     */
    public final void sendFileUploadWithCaption(String from, String phoneNumber, String message, String filePath,
                                                String mid, String caption, int encryptionMode) {
        Timber.d("File TransfersendIntentMessageFileUploadToDialer");
        Intent sendIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        sendIntent.putExtra("fileupload", new String[]{phoneNumber, "", filePath, mid, caption, "" + encryptionMode});
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(sendIntent);
    }

    /**
     * Array of the number, the message text and the encryption mode as text, broadcast for the
     * dialer side to deliver as an IM.
     */
    public final void sendImMessage(String number, String message, int encryptionMode) {
        Intent sendIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        sendIntent.putExtra("outgoingmessage", new String[]{number, message, "" + encryptionMode});
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(sendIntent);
    }

    /**
     * The sendsms extra marks the intent, to1 holds the recipients as an array (here a single
     * number), and compose holds the encoded text.
     */
    public final void sendSms(String number, String message) {
        Intent smsIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        smsIntent.putExtra("sendsms", "");
        smsIntent.putExtra("to1", new String[]{number});
        smsIntent.putExtra("compose", message);
        Timber.e("number : " + number + " message: " + message);
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(smsIntent);
    }

    /**
     * Sends a location or other short payload as an IM, or in SMS mode as an encoded SMS, and
     * clears the saved draft. onOptionSelected also routes stickers and file links through here.
     * Null or blank input is ignored; with IM off the user gets an alert instead.
     */
    public final void sendLocationMessage(String location) {
        if (location != null && !location.trim().equals("")) {
            if (imsEnabled) {
                if (smsMode) {
                    sendSms(phoneNumber, MessageEncoder.encode(location.trim()));
                    DraftStore.clearDraft(phoneNumber);
                } else {
                    sendImMessage(phoneNumber, location.trim(), encryptionMode);
                    DraftStore.clearDraft(phoneNumber);
                    Timber.d("Type: IMS Number: " + phoneNumber + " Message: " + location);
                }
            } else {
                showAlert(phoneNumber + getString(R.string.not_a_app_user_cant_send_this_message));
            }
        }
    }

    /**
     * Broadcasts a seen receipt. If the stored message has a multicast group id, the receipt names
     * the group and sets isGroup; otherwise it names the chat number. Both forms carry the
     * callerId as cdrID. SeenSenderThread and openFile call this.
     */
    public final void sendSeenStatus(String callerId) {
        Intent seenIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        if (!TextUtils.isEmpty(MessageDatabase.getInstance(getActivity()).getMessageDetails(callerId).groupIdForMulticastMap)) {
            seenIntent.putExtra("seen",
                    MessageDatabase.getInstance(getActivity()).getMessageDetails(callerId).groupIdForMulticastMap);
            seenIntent.putExtra("cdrID", callerId);
            seenIntent.putExtra("isGroup", true);
        } else {
            seenIntent.putExtra("seen", phoneNumber);
            seenIntent.putExtra("cdrID", callerId);
        }
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(seenIntent);
    }

    /**
     * Makes info and edit visible and animates them to full alpha and scale over 250 ms, the
     * opposite of hideActionButtons.
     */
    public final void showActionButtons() {
        infoButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        ViewAnimations.animate(infoButton, 250L, 1.0F, 1.0F);
        ViewAnimations.animate(editButton, 250L, 1.0F, 1.0F);
    }

    /**
     * Starts DialogActivity with FLAG_ACTIVITY_NEW_TASK and the NO_INTERNET dialog type.
     */
    public final void showNoInternetDialog() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.NO_INTERNET);
        startActivity(intent);
    }

    /**
     * Request code 657 brings the captured file back to onActivityResult, which sends it as option
     * 4.
     */
    public final void openCamera() {
        Intent cameraActivityIntent = new Intent(getActivity(), FullscreenCameraCaptureActivity.class);
        cameraActivityIntent.putExtra("username", contactName);
        startActivityForResult(cameraActivityIntent, 657);
    }

    /**
     * The player is stopped only if it is playing, then released and the reference is dropped. Any audio thread
     * is interrupted.
     */
    public final void releasePlayer() {
        // Every playback start calls this first, so only one MediaPlayer is alive at a time.
        MediaPlayer player = this.mediaPlayer;
        if (player != null) {
            if (player.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        Thread thread = this.audioThread;
        if (thread != null) {
            thread.interrupt();
            this.audioThread = null;
        }
    }

    /**
     * Besides visibility, the height is set to wrap content or to 0, so the closed panel takes no
     * space in the LinearLayout.
     */
    public final void toggleMoreOptions() {
        if (moreOptionsLayout.getVisibility() == View.GONE) {
            moreOptionsLayout.setVisibility(View.VISIBLE);
            moreOptionsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            moreOptionsLayout.setVisibility(View.GONE);
            moreOptionsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }
    }

    /**
     * Picks the chat background: first the per-number key (number 123 reads 123_chat_background),
     * then the shared default key, then bg_one when both hold 0. The same resource goes on both
     * the backdrop image and the window.
     */
    public final void updateBackground() {
        int resourceId = Prefs.getInt(phoneNumber + "_chat_background", 0);
        if (resourceId == 0) {
            resourceId = Prefs.getInt("ALL_CHAT_DEFAULT_BACKGROUND_KEY_chat_background", 0);
        }
        if (resourceId == 0) {
            backgroundView.setImageResource(R.drawable.bg_one);
            messageWindow.setBackgroundResource(R.drawable.bg_one);
        } else {
            backgroundView.setImageResource(resourceId);
            messageWindow.setBackgroundResource(resourceId);
        }
    }

    /**
     * Refreshes the name and presence line. The name comes from MessageDatabase, or falls back to
     * the number. Online, away and busy each set their text and status border drawable; offline
     * shows the last-seen text if there is one, otherwise the offline string. Any exception is
     * logged, so a failed lookup does not reach the receiver or loader that called this.
     */
    public final void updateHeader() {
        try {
            String displayName = MessageDatabase.getInstance(getActivity()).getContactName(phoneNumber);
            nameView.setText(displayName == null ? phoneNumber : displayName);
            PresenceStatus status = PresenceResolver.getStatus(phoneNumber);
            if (status != PresenceStatus.Offline) {
                // Statuses other than the three named ones leave the text and the border
                // unchanged.
                switch (status) {
                    case Online:
                        lastOnlineView.setText(getString(R.string.online));
                        onlineStatusView.setBackgroundResource(R.drawable.online_circle_border);
                        break;
                    case Away:
                        lastOnlineView.setText(getString(R.string.away));
                        onlineStatusView.setBackgroundResource(R.drawable.away_circle_border);
                        break;
                    case Busy:
                        lastOnlineView.setText(getString(R.string.busy));
                        onlineStatusView.setBackgroundResource(R.drawable.busy_circle_border);
                        break;
                    default:
                        break;
                }
            } else {
                String lastSeen = PresenceResolver.getLastSeen(getActivity(), phoneNumber);
                onlineStatusView.setBackgroundResource(R.drawable.offline_circle_border);
                if (lastSeen != null) {
                    lastOnlineView.setText(lastSeen);
                } else {
                    lastOnlineView.setText(getString(R.string.offline));
                }
            }
        } catch (Exception e) {
            AppLog.error(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> selectedNumbers = data.getStringArrayListExtra("selectednumbers");
                String groupname = data.getStringExtra("groupname");
                Timber.d("Selected numbers " + selectedNumbers);
                Intent intentGroupChat = new Intent(getActivity(), MessageActivity.class);
                intentGroupChat.putStringArrayListExtra("selectednumbers", selectedNumbers);
                intentGroupChat.putExtra("groupname", groupname);
                startActivity(intentGroupChat);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), R.string.selection_cancelled, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 657) {
            if (resultCode == Activity.RESULT_OK) {
                // The captured file is announced to the media scanner before sending.
                // onOptionSelected with type 4 then sends it through sendFileMessage.
                String filePath = data.getStringExtra("resultFilePath");
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(new File(filePath))));
                onOptionSelected(4, filePath);
                Timber.i("onActivityResult : " + filePath);
            }
        } else if (requestCode == 420 && resultCode == Activity.RESULT_OK) {
            // The picked audio URI is resolved to a file path through its _data column.
            // loadInBackground is called directly, so the query runs on the calling thread.
            Uri uri = data.getData();
            String[] projection = {"_data"};
            Cursor cursor = new CursorLoader(getActivity(), data.getData(), projection, null, null, null)
                    .loadInBackground();
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            String selectedFile = cursor.getString(columnIndex);
            cursor.close();
            Timber.d("Uri for audio file select: " + uri);
            Timber.d("filepath for audio file select: " + uri.getPath());
            Timber.d("filepath for audio file select: " + selectedFile);
            sendFileMessage(selectedFile);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            phoneNumber = getArguments().getString("PhoneNumber");
            smsMode = getArguments().getBoolean("ARG_IS_SMS");
            if (smsMode) {
                chatType = 2;
            }
            AppLog.log("isSmsRequest " + smsMode);
        }
        if (phoneNumber == null) {
            getActivity().finish();
        }
        imsEnabled = true;
        if (MessageDatabase.getInstance(getActivity()).subscriberExists(phoneNumber)) {
            phoneNumber = MessageDatabase.getInstance(getActivity()).resolveSubscriberNumber(phoneNumber);
        }
        MessageDatabase.getInstance(getActivity()).clearMessageNotifications(phoneNumber);
        // The user's own picture path, looked up with a null number; bindStatus loads it for
        // outgoing avatars.
        ownPhotoUri = ChatNumberLookups.profilePicturePath(getContext(), null);
        // Multiplying density by 300, adding 0.5 and truncating rounds 300 dp to the nearest
        // pixel: density 2.0 gives 600.5 and so 600 px, and density 2.75 gives 825.
        mediaWidthPx = (int) (getContext().getResources().getDisplayMetrics().density * 300.0F + 0.5F);
        getResources().getStringArray(R.array.month_array);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log("MessageFragment onCreateView");
        rootView = inflater.inflate(R.layout.fragment_message, container, false);
        selectionCountView = (TextSwitcher) rootView.findViewById(R.id.tvSelectionCount);
        selectionCountView.setInAnimation(getActivity(), android.R.anim.slide_in_left);
        selectionCountView.setOutAnimation(getActivity(), android.R.anim.slide_out_right);
        // A TextSwitcher needs two child views to switch between. Both get the same text colour,
        // so the count looks the same after each swap.
        TextView countView = new TextView(getActivity());
        countView.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkerGray));
        TextView nextCountView = new TextView(getActivity());
        nextCountView.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkerGray));
        selectionCountView.addView(countView);
        selectionCountView.addView(nextCountView);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elvalio.itelmobiledialer.messageintent");
        filter.addAction("com.elvalio.itelmobiledialer.progressintent");
        // Registered on the message and progress actions; onDestroyView unregisters it.
        LocalBroadcaster.getInstance(getActivity()).registerReceiver(uiReceiver, filter);
        if (MessageDatabase.getInstance(getActivity()).subscriberExists(phoneNumber)) {
            getActivity().setTitle(phoneNumber);
            titleText = phoneNumber;
        } else {
            titleText = phoneNumber;
            getActivity().setTitle(titleText);
        }
        handler = new Handler();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        quoteHolder = (FrameLayout) rootView.findViewById(R.id.messageQuoteHolder);
        // The recorder reports back through this fragment's callbacks: onRecordingTimeChanged
        // updates the time, and onFileSelected sends the clip.
        recorder = new AudioRecorder(getActivity(), this);
        messageList = (RecyclerView) rootView.findViewById(R.id.message_list);
        layoutManager = new LinearLayoutManager(getActivity());
        // The list stacks from the top; onLoadFinished and the layout listener scroll to the
        // newest message instead.
        layoutManager.setStackFromEnd(false);
        messageList.setLayoutManager(layoutManager);
        messageAdapter = new MessageListAdapter();
        messageList.setAdapter(messageAdapter);
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keep the latest message visible when the keyboard shrinks the list
                if (oldBottom > bottom) {
                    AppLog.log("onLayoutChange bottom = " + bottom + " oldBottom =" + oldBottom);
                    messageList.scrollToPosition(messageList.getAdapter().getItemCount() - 1);
                }
            }
        });
        sendingLayout = (LinearLayout) rootView.findViewById(R.id.message_sending_layout);
        sendingLayout.setVisibility(View.VISIBLE);
        messageInput = (EmojiconEditText) rootView.findViewById(R.id.newMessage);
        sendButton = (ImageButton) rootView.findViewById(R.id.ic_im_send_or_audio_record);
        recordingTimeView = (TextView) rootView.findViewById(R.id.textViewRecordingTime);
        int width = sendButton.getLayoutParams().width;
        int height = sendButton.getLayoutParams().height;
        // With an empty box the button starts in record mode, with no click listener and only the
        // press-and-hold touch listener. afterTextChanged swaps the two as text appears or
        // disappears.
        sendButton.setOnClickListener(null);
        sendButton.setOnTouchListener(recordTouchListener);
        smsCostView = (TextView) rootView.findViewById(R.id.smsCostTV);
        smsCostView.setVisibility(View.GONE);
        emojiButton = (ImageView) rootView.findViewById(R.id.image_button_emoticon);
        keyboardPanel = new EmojIconActions(getActivity(), rootView, messageInput, emojiButton);
        keyboardPanel.ShowEmojIcon();
        // Opening the keyboard collapses the attachment panel to zero height, so the two are not
        // shown together.
        keyboardPanel.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public final void onKeyboardOpen() {
                moreOptionsLayout.setVisibility(View.GONE);
                moreOptionsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }

            @Override
            public final void onKeyboardClose() {
                Timber.e("close");
            }
        });
        cameraBottom = (ImageView) rootView.findViewById(R.id.image_button_camera_bottom);
        cameraBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediaOption(MessageFragment.this, 1);
            }
        });
        moreOptionsLayout = (LinearLayout) rootView.findViewById(R.id.ll_more_options);
        // The keyboard's send action sends like the button; other actions return false and are
        // left to the default handling.
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled;
                // IME_ACTION_SEND
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage(MessageFragment.this);
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });
        // Switches the send button between send and record as the text changes, and sends typing
        // notices.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable s) {
                if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
                    toggleMoreOptions();
                }
                // Any text gives the send icon and the click listener. An empty box returns to
                // record mode only in an IM chat, so in SMS mode the send icon and click listener
                // stay.
                if (s.length() > 0) {
                    sendButton.setImageResource(R.drawable.ims_send_button_selector);
                    sendButton.setOnClickListener(sendClickListener);
                    sendButton.setOnTouchListener(null);
                } else if (!smsMode && imsEnabled) {
                    sendButton.setImageResource(R.drawable.recorder_icon);
                    sendButton.setOnClickListener(null);
                    sendButton.setOnTouchListener(recordTouchListener);
                }
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit that leaves text in the box of a one-to-one IM chat broadcasts a
                // typing notice with isGroup false.
                if (messageInput.getText().length() > 0) {
                    if (imsEnabled && chatType == 1) {
                        String number = phoneNumber;
                        Intent typingIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        typingIntent.putExtra("typing", number);
                        typingIntent.putExtra("isGroup", false);
                        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(typingIntent);
                    }
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
        blinkHandler = new Handler(Looper.getMainLooper());
        blinkerView = (ImageView) rootView.findViewById(R.id.imageViewBlinker);
        optionsTabs = (TabLayout) rootView.findViewById(R.id.ims_options);
        optionsPager = (LockableViewPager) rootView.findViewById(R.id.ims_options_pager);
        // Swiping is locked, so pages change only through showMediaOption or the tabs. An
        // offscreen limit of 6 with 7 pages keeps every page alive from any position.
        optionsPager.setSwipeLocked(true);
        optionsPager.setOffscreenPageLimit(6);
        optionsAdapter = new TabPagerAdapter(getFragmentManager());
        optionsPager.setAdapter(optionsAdapter);
        optionsTabs.setupWithViewPager(optionsPager);
        // Tab icons by position, matching TabPagerAdapter's page order; position 0 falls to the
        // default emoticon icon.
        for (int i = 0; i < optionsTabs.getTabCount(); i++) {
            TabLayout.Tab tab = optionsTabs.getTabAt(i);
            if (tab != null) {
                int iconRes;
                switch (i) {
                    case 1:
                        iconRes = R.drawable.ims_camera_selector;
                        break;
                    case 2:
                        iconRes = R.drawable.ims_gallery_selector;
                        break;
                    case 3:
                        iconRes = R.drawable.ims_sticker_selector;
                        break;
                    case 4:
                        iconRes = R.drawable.ims_attachment_selector;
                        break;
                    case 5:
                        iconRes = R.drawable.ims_sound_selector;
                        break;
                    case 6:
                        iconRes = R.drawable.ims_location_selector;
                        break;
                    default:
                        iconRes = R.drawable.ims_emoticon_selector;
                        break;
                }
                tab.setIcon(iconRes);
            }
        }
        // Tab, page-change and input-touch behaviour live in the listener classes created here,
        // each of which is given this fragment.
        messageInput.setOnTouchListener(new MessageInputTouchListener(this));
        optionsTabs.addOnTabSelectedListener(new OptionsTabListener(this));
        optionsPager.addOnPageChangeListener(new OptionsPageChangeListener(this));
        optionsPager.setVisibility(View.GONE);
        optionsTabs.setVisibility(View.GONE);
        // Touching the list hides the options pager, the keyboard and the attachment panel.
        // Returning false lets the list still scroll.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                optionsPager.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
                    toggleMoreOptions();
                }
                return false;
            }
        });
        // For a non-empty number the SMS rate is fetched in the background with the username and
        // SMS followed by the number; the result fills smsCostView.
        if (phoneNumber.length() > 0) {
            new SmsRateTask().execute(new String[]{UserPrefs.getUsername(), "SMS" + phoneNumber});
        }
        // The contact lookup starts first, then the message list, then the unseen messages; each
        // delivers to onLoadFinished.
        getLoaderManager().initLoader(PHONE_LOOKUP_LOADER, null, this);
        getLoaderManager().initLoader(MESSAGE_QUERY_LOADER, null, this);
        getLoaderManager().initLoader(UNSEEN_MESSAGE_LOADER, null, this);
        MessageFragment.chatVisible = true;
        ChatLogManager.getInstance(getActivity()).notificationManager.cancel(10005);
        screenWidth = DimensionUtil.getScreenWidth(getActivity());
        DimensionUtil.getScreenHeight(getActivity());
        // maxMediaWidth is the screen width minus audioInfoWidthDp converted to pixels.
        maxMediaWidth = screenWidth - DimensionUtil.dpToPx(audioInfoWidthDp, getActivity());
        float density = Resources.getSystem().getDisplayMetrics().density;
        ((TextView) rootView.findViewById(R.id.image_button_audio_record)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
                    toggleMoreOptions();
                }
                // The picked audio comes back to onActivityResult under request code 420.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 420);
            }
        });
        ((TextView) rootView.findViewById(R.id.image_button_camera)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMediaOption(MessageFragment.this, 1);
            }
        });
        ((TextView) rootView.findViewById(R.id.image_button_file)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                showMediaOption(MessageFragment.this, 4);
            }
        });
        ((TextView) rootView.findViewById(R.id.image_button_gallery)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
                    toggleMoreOptions();
                }
                // The gallery screen gets the contact's name and, if known, the photo URI.
                Intent intent = new Intent(getActivity(), MediaDirectoryActivity.class);
                intent.putExtra("username", contactName);
                String uri = photoUri;
                if (uri != null) {
                    intent.putExtra("imageuri", uri);
                }
                startActivity(intent);
            }
        });
        ((TextView) rootView.findViewById(R.id.image_button_contact_sharing)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
                    toggleMoreOptions();
                }
                Intent intent = new Intent(getActivity(), ShareMultipleContactInChatActivity.class);
                intent.putExtra("KEY_PHONE_NUMBER", phoneNumber);
                startActivity(intent);
            }
        });
        ((TextView) rootView.findViewById(R.id.image_button_location)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
                    toggleMoreOptions();
                }
                Intent intent = new Intent(getActivity(), LocationSendActivity.class);
                intent.putExtra("KEY_LOCATION_RECEIVER", phoneNumber);
                startActivity(intent);
            }
        });
        popUpAnchor = rootView.findViewById(R.id.popUpAnchor);
        homeUpView = (ImageView) rootView.findViewById(R.id.ivHomeUp);
        typingStatusView = (TextView) rootView.findViewById(R.id.tvChatPersonTypingStatus);
        typingStatusView.setVisibility(View.GONE);
        lastOnlineView = (TextView) rootView.findViewById(R.id.tvLastOnline);
        // The last-online line shows only for numbers with presence support.
        if (IMSNetworkUtil.isPresenceSupported(phoneNumber)) {
            lastOnlineView.setVisibility(View.VISIBLE);
        } else {
            lastOnlineView.setVisibility(View.GONE);
        }
        lastOnlineView.setSelected(true);
        nameView = (TextView) rootView.findViewById(R.id.tvChatPersonName);
        nameView.setOnClickListener(new ChatPersonNameClickListener(this));
        onlineStatusView = (ImageView) rootView.findViewById(R.id.onlineStatus);
        homeUpView.setOnClickListener(new HomeUpClickListener(this));
        moreView = (ImageView) rootView.findViewById(R.id.imageViewMore);
        // The more menu is visible only when the formatted number belongs to a registered
        // subscriber. INVISIBLE keeps its space in the toolbar.
        if (!MessageDatabase.getInstance(getActivity()).subscriberExists(NetworkUtil.formatNumber(phoneNumber))) {
            moreView.setVisibility(View.INVISIBLE);
        } else {
            moreView.setVisibility(View.VISIBLE);
        }
        moreView.setOnClickListener(new MoreClickListener(this));
        attachView = (ImageView) rootView.findViewById(R.id.imageViewAttach);
        attachView.setOnClickListener(new AttachClickListener(this));
        callView = (ImageView) rootView.findViewById(R.id.imageViewCall);
        callView.setOnClickListener(new CallClickListener(this));
        videoCallView = (ImageView) rootView.findViewById(R.id.ivVideoCall);
        videoCallView.setOnClickListener(new VideoCallClickListener(this));
        searchUpView = (ImageView) rootView.findViewById(R.id.ivSearchUp);
        searchDownView = (ImageView) rootView.findViewById(R.id.ivSearchDown);
        searchUpView.setOnClickListener(new SearchUpListener(this));
        searchDownView.setOnClickListener(new SearchDownListener(this));
        Intent subscribeIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        subscribeIntent.putExtra("KEY_SEND_SUBSCRIBE_FOR_NUMBER", phoneNumber);
        LocalBroadcaster.getInstance(getActivity()).sendBroadcast(subscribeIntent);
        // The thread starts from its own constructor, so draining seenQueue begins here.
        seenThread = new SeenSenderThread();
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    optionsPager.setVisibility(View.GONE);
                }
            }
        });
        // A number with any non-digit character, such as one containing letters, hides the input
        // bar and the call, attach, video, more and presence controls. bindListeners likewise
        // attaches no row listeners for such numbers.
        if (!TextUtils.isDigitsOnly(phoneNumber)) {
            rootView.findViewById(R.id.llBottomViewGroup).setVisibility(View.GONE);
            callView.setVisibility(View.GONE);
            attachView.setVisibility(View.GONE);
            videoCallView.setVisibility(View.GONE);
            moreView.setVisibility(View.GONE);
            lastOnlineView.setVisibility(View.GONE);
        }
        // SMS mode hides the call, attach, video and presence controls but keeps the input bar.
        if (smsMode) {
            callView.setVisibility(View.GONE);
            attachView.setVisibility(View.GONE);
            videoCallView.setVisibility(View.GONE);
            lastOnlineView.setVisibility(View.GONE);
        }
        messageWindow = (RelativeLayout) rootView.findViewById(R.id.messageWindow);
        backgroundView = (ImageView) rootView.findViewById(R.id.ivBackground);
        updateBackground();
        searchToolbar = rootView.findViewById(R.id.searchToolbar);
        normalToolbar = rootView.findViewById(R.id.normalToolbar);
        actionToolbar = rootView.findViewById(R.id.actionToolBar);
        // Each action toolbar button gets a listener class that holds this fragment;
        // updateSelectionActions later decides which of them are visible.
        infoButton = actionToolbar.findViewById(R.id.action_info);
        infoButton.setOnClickListener(new InfoActionListener(this));
        editButton = actionToolbar.findViewById(R.id.action_edit);
        editButton.setOnClickListener(new EditActionListener(this));
        actionToolbar.findViewById(R.id.action_delete).setOnClickListener(new DeleteActionListener(this));
        copyButton = actionToolbar.findViewById(R.id.action_copy);
        copyButton.setOnClickListener(new CopyActionListener(this));
        forwardButton = actionToolbar.findViewById(R.id.action_forward);
        forwardButton.setVisibility(View.VISIBLE);
        forwardButton.setOnClickListener(new ForwardActionListener(this));
        reportButton = actionToolbar.findViewById(R.id.ivReport);
        reportButton.setVisibility(View.VISIBLE);
        reportButton.setOnClickListener(new ReportActionListener(this));
        searchEdit = (EditText) rootView.findViewById(R.id.etSearch);
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        searchText = "";
        searchEdit.clearFocus();
        searchEdit.setText("");
        // Initial toolbar state: the search and action bars are hidden at zero alpha and zero
        // height scale and the normal bar is shown, the same end state resetToolbar animates back
        // to.
        showActionButtons();
        searchToolbar.setAlpha(0.0F);
        searchToolbar.setScaleY(0.0F);
        searchToolbar.setVisibility(View.GONE);
        actionToolbar.setAlpha(0.0F);
        actionToolbar.setScaleY(0.0F);
        actionToolbar.setVisibility(View.GONE);
        normalToolbar.setAlpha(1.0F);
        normalToolbar.setScaleY(1.0F);
        normalToolbar.setVisibility(View.VISIBLE);
        toolBarType = ToolBarType.Normal;
        resetInput();
        // IM chats set chatType 1 here, which the send, typing and receiver paths test. Otherwise
        // the SMS layout hides camera, call, attach, presence and emoji, shows the rate, and shows
        // the send icon without the record touch listener; afterTextChanged adds the click
        // listener once text is typed.
        if (imsEnabled && !smsMode) {
            chatType = 1;
            smsCostView.setVisibility(View.GONE);
            if (IMSNetworkUtil.isPresenceSupported(phoneNumber)) {
                lastOnlineView.setVisibility(View.VISIBLE);
            } else {
                lastOnlineView.setVisibility(View.GONE);
            }
        } else {
            cameraBottom.setVisibility(View.GONE);
            callView.setVisibility(View.GONE);
            sendButton.setImageResource(R.drawable.ims_send_button_selector);
            sendButton.setOnTouchListener(null);
            attachView.setVisibility(View.GONE);
            lastOnlineView.setVisibility(View.GONE);
            emojiButton.setVisibility(View.GONE);
            smsCostView.setVisibility(View.VISIBLE);
        }
        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new RefreshListener(this, swipeRefreshLayout));
        ConversationHelper.onOpen(getActivity(), phoneNumber);
        updateHeader();
        // Appending the saved draft fires the text watcher, which switches the button to send mode
        // and, in an IM chat, broadcasts a typing notice.
        messageInput.append(DraftStore.takeDraft(phoneNumber));
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        chatVisible = false;
        LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(uiReceiver);
        getLoaderManager().destroyLoader(MESSAGE_QUERY_LOADER);
        getLoaderManager().destroyLoader(PHONE_LOOKUP_LOADER);
        getLoaderManager().destroyLoader(UNSEEN_MESSAGE_LOADER);
        SeenSenderThread thread = seenThread;
        thread.running = false;
        thread.interrupt();
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == 4) {
            Timber.i("Received response for required permissions makeRequest.");
            if (PermissionUtils.isAllGranted(results)) {
                Timber.i("All required permissions have been granted, starting DialerService.");
                openCamera();
            } else {
                Timber.i("Permissions were NOT granted. Showing exit dialog");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    @Override
    public final void onResume() {
        resumed = true;
        super.onResume();
    }

    /**
     * Shows the dialog only while the fragment is attached to an activity; a detached fragment
     * drops the message.
     */
    public final void showAlert(String message) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            Timber.d("Showing alert dialog:  " + message);
            builder.create().show();
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == MESSAGE_QUERY_LOADER) {
            messageCursor = null;
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Leaves selection mode and redraws, so every selection overlay disappears.
     */
    public final void resetInput() {
        sendingLayout.setVisibility(View.VISIBLE);
        selectionMode = false;
        selectedIds.clear();
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * highlightPosition is set before the redraw so the target row binds with its overlay;
     * positions count the header row.
     */
    public final void scrollToPosition(int position) {
        highlightPosition = position;
        messageAdapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(position);
    }

    /**
     * Closes the innermost open element and returns false, checking in this order: a search or
     * action toolbar, the attachment panel, then the options pager with its pending selection.
     * Only when none is open does it save a non-empty draft, release the player and return true so
     * the caller can leave.
     */
    public final boolean onBackPressed() {
        ToolBarType currentType = this.toolBarType;
        ToolBarType normal = ToolBarType.Normal;
        if (currentType != normal) {
            this.toolBarType = normal;
            resetToolbar();
            return false;
        }
        if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
            toggleMoreOptions();
            return false;
        }
        if (optionsPager.getVisibility() == View.VISIBLE) {
            optionsPager.setVisibility(View.GONE);
            ArrayList<String> files = pendingFiles;
            if (files != null) {
                files.clear();
            }
            Fragment current = optionsAdapter.current;
            if (current != null && current instanceof GalleryFragment) {
                ((GalleryFragment) current).clearSelection();
            }
            return false;
        }
        String msg = messageInput.getText().toString();
        if (!TextUtils.isEmpty(msg)) {
            DraftStore.saveDraft(phoneNumber, msg);
        }
        releasePlayer();
        return true;
    }

    /**
     * Handles a choice from the option pages or the camera. Type 0 inserts an emoji; 1, 3, 4, 6
     * and 8 send a file path; 2, 5 and 7 send the value through sendLocationMessage; 49 closes the
     * quote. Other values do nothing.
     */
    public final void onOptionSelected(int type, String value) {
        if (type != 49) {
            switch (type) {
                case 0: {
                    this.messageInput.append(value);
                    // setText replaces the whole text, which moves the cursor; setSelection then
                    // puts it back at the end so typing continues after the emoji.
                    this.messageInput.setText(EmojiFormatter.format(getActivity(), this.messageInput.getText()));
                    EmojiconEditText input = this.messageInput;
                    input.setSelection(input.length());
                    break;
                }
                case 1:
                    Timber.i("Gallary: " + value);
                    sendFileMessage(value);
                    break;
                case 2:
                    Timber.i("Loaction: " + value);
                    sendLocationMessage(value);
                    break;
                case 3:
                    Timber.i("Audio: " + value);
                    sendFileMessage(value);
                    break;
                case 4:
                    Timber.i("IMAGE & VIDEO Capture: " + value);
                    sendFileMessage(value);
                    break;
                case 5:
                    Timber.i("TYPE_FILE_LINK: " + value);
                    sendLocationMessage(value);
                    break;
                case 6:
                    Timber.i("TYPE_FILE_PATH: " + value);
                    sendFileMessage(value);
                    break;
                case 7:
                    Timber.i("TYPE_STICKERS: " + value);
                    sendLocationMessage(value);
                    break;
                case 8:
                    Timber.i("TYPE_GOOGLE_DRIVE_FILE: " + value);
                    sendFileMessage(value);
                    break;
                default:
                    break;
            }
        } else {
            hideQuoteFragment();
        }
    }

    /**
     * Returns to the normal toolbar after a 250 ms delay, then fades the bars over 250 ms and
     * hides the search and action bars only once that fade ends, about 500 ms in all. It also
     * clears the search, the highlight and the selection.
     */
    public final void resetToolbar() {
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                showActionButtons();
                searchText = "";
                searchEdit.clearFocus();
                searchEdit.setText("");
                normalToolbar.setVisibility(View.VISIBLE);
                searchToolbar.animate().alpha(0.0F).scaleY(0.0F).setDuration(250L);
                actionToolbar.animate().alpha(0.0F).scaleY(0.0F).setDuration(250L);
                normalToolbar.animate().alpha(1.0F).scaleY(1.0F).setDuration(250L);
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        searchToolbar.setVisibility(View.GONE);
                        actionToolbar.setVisibility(View.GONE);
                    }
                }, 250L);
                toolBarType = ToolBarType.Normal;
                highlightPosition = -1;
                searchActive = false;
                resetInput();
            }
        }, 250L);
    }

    @Override
    public final void onFileSelected(String path) {
        sendFileMessage(path);
    }

    @Override
    public final void onRecordingTimeChanged(String time) {
        recordingTimeView.setText(time);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {}

    // Sends seen receipts for delivered messages queued by the unseen-message loader
    public final class SeenSenderThread extends Thread {
        /**
         * Loop flag. onDestroyView clears it and then interrupts the thread so the blocked take
         * returns.
         */
        public boolean running = true;

        /**
         * Because the constructor starts the thread, it runs as soon as onCreateView creates it.
         */
        public SeenSenderThread() {
            start();
        }

        @Override
        public final void run() {
            // take blocks until a callerId is queued, and each one becomes one seen broadcast.
            // Exceptions, including the interrupt from onDestroyView, are printed, and the loop
            // then checks running again.
            while (running) {
                try {
                    String callerId = seenQueue.take();
                    Timber.i("SeenSenderThread sending SEEN_UPDATE for : " + callerId);
                    sendSeenStatus(callerId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adapter over messageCursor. Position 0 is always a hidden header row, so each message sits
     * one position after its cursor row. An empty cursor adds a no-messages row, and a null cursor
     * shows only the header.
     */
    public final class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types. onCreateViewHolder tests RECEIVE_VIEW as a bit, and 0xA0A0 has that 0x20 bit
         * set, so the header type has to be matched before the bit test; 0x10, 0x40 and 0x300 do
         * not have the bit.
         */
        private static final int EMPTY_VIEW   = 0x10;
        private static final int RECEIVE_VIEW = 0x20;
        private static final int SEND_VIEW    = 0x40;
        private static final int CALL_VIEW    = 0x300;
        private static final int E2E_VIEW     = 0xA0A0;

        /**
         * Time shown on each bubble, as hours and minutes on a 24-hour clock.
         */
        public SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

        @Override
        public final int getItemCount() {
            Cursor cursor = messageCursor;
            if (cursor == null) {
                return 1;
            }
            // An empty chat shows the header row and the "no message yet" row.
            if (cursor.getCount() == 0) {
                return 2;
            }
            return messageCursor.getCount() + 1;
        }

        @Override
        public final int getItemViewType(int position) {
            if (position == 0) {
                return E2E_VIEW;
            }
            if (position > 0) {
                position--;
            }
            Cursor cursor = messageCursor;
            if (cursor != null && cursor.getCount() == 0) {
                return EMPTY_VIEW;
            }
            messageCursor.moveToPosition(position);
            messageCursor.getLong(messageCursor.getColumnIndex("date"));
            int messageType = messageCursor.getInt(messageCursor.getColumnIndex("type"));
            if (messageType == 3) {
                messageType = 0;
            }
            String mimeStr = messageCursor.getString(messageCursor.getColumnIndex("mime_type"));
            if (mimeStr != null && mimeStr.equals("Call")) {
                return CALL_VIEW;
            }
            // This leaves the cursor on the row before; onBindViewHolder moves it back to the
            // right row before reading.
            if (position > 0) {
                position--;
                messageCursor.moveToPosition(position);
                messageCursor.getLong(messageCursor.getColumnIndex("date"));
            }
            return messageType != 0 ? RECEIVE_VIEW : SEND_VIEW;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MessageViewHolder) {
                MessageViewHolder messageHolder = (MessageViewHolder) holder;
                // cursorPosition is handed to bindStatus, which compares this row with the one
                // before it.
                int cursorPosition = position - 1;
                try {
                    messageCursor.moveToPosition(cursorPosition);
                    messageHolder.row = new MessageRow(messageCursor);
                    // Dummy rows hide the bubble body. bindStatus and bindDate also treat a Dummy
                    // neighbour as a break that brings back the avatar and the day header.
                    if (messageHolder.row.mimeType == MimeType.Dummy) {
                        messageHolder.bodyLayout.setVisibility(View.GONE);
                    } else {
                        messageHolder.bodyLayout.setVisibility(View.VISIBLE);
                    }
                    messageHolder.bindListeners();
                    messageHolder.bindRetryButtons();
                    messageHolder.bindStatus(cursorPosition);
                    String filePath = messageHolder.row.filePath;
                    // A row with a file path is drawn as media. Otherwise MIME type and content
                    // choose between a location, a location request, a hidden row and plain text.
                    if (filePath != null && filePath.length() > 0) {
                        messageHolder.renderContent();
                    } else {
                        MessageRow row = messageHolder.row;
                        MimeType mimeType = row.mimeType;
                        if (mimeType == MimeType.Location) {
                            messageHolder.showLocation();
                        } else if (mimeType == MimeType.LocationRequest) {
                            messageHolder.showLocationRequest();
                        } else if (row.content.contains(getString(R.string.to_receivefile_please_update))
                                && messageHolder.row.type == 0) {
                            messageHolder.audioLayout.setVisibility(View.GONE);
                            messageHolder.imageView.setVisibility(View.GONE);
                            messageHolder.messageView.setVisibility(View.GONE);
                            messageHolder.contactLayout.setVisibility(View.GONE);
                            messageHolder.iconOverlayView.setVisibility(View.GONE);
                            messageHolder.mapLayout.setVisibility(View.GONE);
                            messageHolder.bodyLayout.setVisibility(View.GONE);
                        } else {
                            messageHolder.showText();
                        }
                    }
                    // The search highlight applies only outside selection mode; in selection mode
                    // bindListeners has already set the overlay from selectedIds.
                    if (!selectionMode) {
                        if (highlightPosition == messageHolder.getAdapterPosition()) {
                            messageHolder.overlayView.setVisibility(View.VISIBLE);
                        } else {
                            messageHolder.overlayView.setVisibility(View.GONE);
                        }
                    }
                    messageHolder.infoView.setText(timeFormat.format(messageHolder.row.date));
                    messageHolder.bindDate();
                    if (messageHolder.row.edited) {
                        messageHolder.editedView.setVisibility(View.VISIBLE);
                    } else {
                        messageHolder.editedView.setVisibility(View.GONE);
                    }
                    messageHolder.bindQuote();
                    if (messageHolder.row.isBroadcast == 1) {
                        messageHolder.broadcastIcon.setVisibility(View.VISIBLE);
                    } else {
                        messageHolder.broadcastIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    AppLog.log("Exception : " + e.getMessage());
                    e.printStackTrace();
                }
            } else if (holder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) holder).emptyView.setText(getString(R.string.no_message_yet));
            } else if (holder instanceof CallViewHolder) {
                CallViewHolder callHolder = (CallViewHolder) holder;
                messageCursor.moveToPosition(position - 1);
                callHolder.row = new MessageRow(messageCursor);
                // The markers around the call content are stripped. Text that contains audio is
                // labelled a missed audio call, and anything else a missed video call.
                String callNumber = callHolder.row.content.replace("<<<{{<<<", "").replace(">>>}}>>>", "");
                if (callNumber.contains("audio")) {
                    callHolder.callTypeView.setText(getString(R.string.missedAudioCall));
                } else {
                    callHolder.callTypeView.setText(getString(R.string.missedVideoCall));
                }
                callHolder.infoView.setText(timeFormat.format(callHolder.row.date));
                callHolder.itemView.setOnClickListener(new MissedCallClickListener(callHolder, callNumber));
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == EMPTY_VIEW) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_empty_description, parent, false);
                EmptyViewHolder holder = new EmptyViewHolder(itemView);
                Timber.d("EMPTY_VIEW");
                return holder;
            }
            if (viewType == CALL_VIEW) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_missed_call_message, parent, false);
                CallViewHolder holder = new CallViewHolder(itemView);
                Timber.d("CALL_VIEW");
                return holder;
            }
            if (viewType == E2E_VIEW) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.end_to_end_encrypt_message, parent, false);
                Timber.d("E2E_VIEW");
                return new EncryptedViewHolder(itemView);
            }
            View itemView;
            if ((viewType & RECEIVE_VIEW) != 0) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_message_received_group, parent, false);
                Timber.d("if : (viewType & RECEIVE_VIEW) != 0");
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_message_sent, parent, false);
                Timber.d("else : (viewType & RECEIVE_VIEW) != 0");
            }
            return new MessageViewHolder(itemView, viewType);
        }

        /**
         * Holder for sent and received bubbles. row is replaced on every bind and bindListeners
         * reattaches every listener, so the listeners act on the message currently bound.
         */
        public final class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final MessageFragment fragment = MessageFragment.this;
            /**
             * 1 when the raw row type was 3. bindStatus uses it to pick the other set of delivery
             * icons.
             */
            public int        deliveryMode;
            public MessageRow row;
            /**
             * The file behind the row, set by renderContent when it tests the path; handleClick
             * and onClick open it.
             */
            public File       file;
            /**
             * Adapter position of this holder's playing clip, or -1. Each holder keeps its own
             * copy, which the play button resets on the other visible holders.
             */
            public int        playingPosition = -1;

            public View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick();
                }
            };

            /**
             * A long press outside Action mode selects this row, switches to the action toolbar
             * with 250 ms animations and enters selection mode. Inside Action mode it acts like a
             * tap. It always returns true, so no click follows.
             */
            public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    MessageFragment fragment = MessageFragment.this;
                    ToolBarType action = ToolBarType.Action;
                    if (fragment.toolBarType != action) {
                        fragment.selectedIds.add(row.callerId);
                        updateSelectionActions(fragment);
                        fragment.searchText = "";
                        fragment.searchEdit.clearFocus();
                        fragment.searchEdit.setText("");
                        fragment.actionToolbar.setVisibility(View.VISIBLE);
                        fragment.searchToolbar.animate().alpha(0.0F).scaleY(0.0F).setDuration(250L);
                        fragment.actionToolbar.animate().alpha(1.0F).scaleY(1.0F).setDuration(250L);
                        fragment.normalToolbar.animate().alpha(0.0F).scaleY(0.0F).setDuration(250L);
                        fragment.handler.postDelayed(new ToolbarResetRunnable(fragment), 250L);
                        fragment.toolBarType = action;
                        fragment.selectionMode = true;
                        fragment.messageAdapter.notifyDataSetChanged();
                        updateSelectionCount(fragment);
                    } else {
                        handleClick();
                    }
                    return true;
                }
            };

            /**
             * Quote tap. In selection mode it toggles this row exactly as handleClick does.
             * Otherwise it searches the cursor for the row whose ocid equals this row's quoteCid
             * and scrolls there.
             */
            public View.OnClickListener quoteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    debugLogger.info("quoteClickListener onClick isInSelectionMode = " + selectionMode);
                    MessageFragment fragment = MessageFragment.this;
                    if (fragment.selectionMode) {
                        if (fragment.selectedIds.contains(row.callerId)) {
                            fragment.selectedIds.remove(row.callerId);
                            overlayView.setVisibility(View.GONE);
                            if (selectedIds.size() == 1) {
                                showActionButtons();
                            } else if (selectedIds.size() == 0) {
                                resetToolbar();
                            }
                        } else {
                            fragment.selectedIds.add(row.callerId);
                            overlayView.setVisibility(View.VISIBLE);
                            if (selectedIds.size() > 1) {
                                hideActionButtons(MessageFragment.this);
                            }
                        }
                        updateSelectionActions(MessageFragment.this);
                        updateSelectionCount(MessageFragment.this);
                    } else if (fragment.messageCursor.moveToFirst()) {
                        // Find the quoted message in the list and highlight it
                        int position;
                        // Walks from the first row. A match at cursor row 3 gives adapter position
                        // 4 because of the header. Running off the end gives -1, and nothing
                        // scrolls.
                        while (true) {
                            Cursor cursor = messageCursor;
                            String ocid = cursor.getString(cursor.getColumnIndex("ocid"));
                            debugLogger.info("highLightQuoteSource looping over cursor ocid = " + ocid
                                    + " qcid = " + row.quoteCid);
                            String quoteCid = row.quoteCid;
                            if (quoteCid != null && quoteCid.equals(ocid)) {
                                position = messageCursor.getPosition() + 1;
                                break;
                            }
                            if (!messageCursor.moveToNext()) {
                                position = -1;
                                break;
                            }
                        }
                        debugLogger.info("highLightQuoteSource positionToHighLight = " + position);
                        if (position != -1) {
                            scrollToPosition(position);
                            // HighlightResetRunnable runs one second after the scroll.
                            handler.postDelayed(new HighlightResetRunnable(MessageViewHolder.this), 1000L);
                        }
                    }
                }
            };

            /**
             * Day header format: month abbreviation, then day and year. bindDate compares
             * formatted strings to tell whether two rows share a day.
             */
            public SimpleDateFormat dayFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
            public LinearLayout   quoteLayout;
            public ImageView      quoteThumbView;
            public TextView       quoteNameView;
            public TextView       quoteTextView;
            public TextView       quoteNonTextView;
            public RelativeLayout bodyLayout;
            public View           overlayView;
            public SeekBar        audioSeekBar;
            public ImageView      playPauseView;
            public TextView       durationView;
            public TextView       messageView;
            public LinearLayout   contactLayout;
            public TextView       dayTimeView;
            public TextView       infoView;
            public ImageView      editedView;
            public ImageView      failedView;
            public RelativeLayout contentLayout;
            public RelativeLayout progressLayout;
            public RelativeLayout downloadLayout;
            public RelativeLayout mapLayout;
            public View           mapBackground;
            public ImageView      deliveryView;
            public ImageView      imageView;
            public ImageView      mapImageView;
            public ImageView      iconOverlayView;
            public ProgressBar    progressBar;
            public LinearLayout   audioLayout;
            public ImageButton    retryButton;
            public TextView       progressTextView;
            public ImageView      broadcastIcon;
            public int            viewType;
            public ImageView      avatarView;

            /**
             * Finds every sub-view once. The image and audio views start with this holder as their
             * click listener, but bindListeners replaces both with clickListener on each bind.
             */
            public MessageViewHolder(View itemView, int viewType) {
                super(itemView);
                quoteLayout = (LinearLayout) itemView.findViewById(R.id.quoteMessageHolder);
                quoteThumbView = (ImageView) itemView.findViewById(R.id.ivQuoteFilePreview);
                quoteNameView = (TextView) itemView.findViewById(R.id.tvNameOfQuotee);
                quoteTextView = (TextView) itemView.findViewById(R.id.tvQuotedTextMessage);
                quoteNonTextView = (TextView) itemView.findViewById(R.id.tvQuotedNonTextMessage);
                ((ImageView) itemView.findViewById(R.id.ivCloseQuote)).setVisibility(View.GONE);
                bodyLayout = (RelativeLayout) itemView.findViewById(R.id.message_body);
                overlayView = itemView.findViewById(R.id.overlay);
                TextView tvFileSize = itemView.findViewById(R.id.tvFileSize);
                audioSeekBar = (SeekBar) itemView.findViewById(R.id.pbAudioProgress);
                playPauseView = (ImageView) itemView.findViewById(R.id.ivAudioPlayPause);
                durationView = (TextView) itemView.findViewById(R.id.tvDuration);
                messageView = (TextView) itemView.findViewById(R.id.message);
                messageView.setClickable(false);
                messageView.setTextIsSelectable(false);
                contactLayout = (LinearLayout) itemView.findViewById(R.id.llContactViewHolder);
                ((TextView) itemView.findViewById(R.id.tvChatPersonName)).setVisibility(View.GONE);
                dayTimeView = (TextView) itemView.findViewById(R.id.dayTime);
                infoView = (TextView) itemView.findViewById(R.id.info);
                LinearLayout infoLayout = itemView.findViewById(R.id.infoHolder);
                editedView = (ImageView) itemView.findViewById(R.id.ivEdited);
                failedView = (ImageView) itemView.findViewById(R.id.im_failed);
                contentLayout = (RelativeLayout) itemView.findViewById(R.id.content);
                progressLayout = (RelativeLayout) itemView.findViewById(R.id.rl_progressView);
                downloadLayout = (RelativeLayout) itemView.findViewById(R.id.rl_click_to_download_view);
                mapLayout = (RelativeLayout) itemView.findViewById(R.id.map_preview_holder);
                mapBackground = mapLayout.findViewById(R.id.map_preview_background);
                deliveryView = (ImageView) itemView.findViewById(R.id.image_view_delivery_status);
                imageView = (ImageView) itemView.findViewById(R.id.image_message);
                imageView.setOnClickListener(this);
                mapImageView = (ImageView) itemView.findViewById(R.id.map_image);
                iconOverlayView = (ImageView) itemView.findViewById(R.id.message_icon_overlay);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar_file_sending);
                progressBar.setIndeterminate(false);
                audioLayout = (LinearLayout) itemView.findViewById(R.id.audio_file_content_layout);
                audioLayout.setOnClickListener(this);
                // Tints the indeterminate spinner drawable with the app colour.
                progressBar.getIndeterminateDrawable().setColorFilter(
                        getResources().getColor(R.color.appBlue), PorterDuff.Mode.MULTIPLY);
                retryButton = (ImageButton) itemView.findViewById(R.id.btn_retry);
                progressTextView = (TextView) itemView.findViewById(R.id.progress_text);
                broadcastIcon = (ImageView) itemView.findViewById(R.id.broadcast_icon);
                this.viewType = viewType;
                avatarView = (ImageView) itemView.findViewById(R.id.ivImage);
                bodyLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                Timber.e("view holder");
            }

            /**
             * Tap handling. In selection mode it toggles this row: removing down to one row brings
             * back info and edit, removing down to none resets the toolbar, and adding past one
             * hides them; then actions and count are refreshed. Otherwise audio and text taps do
             * nothing, locations open in maps, received location requests may grant sharing, and
             * other media open the stored file.
             */
            public void handleClick() {
                MessageFragment fragment = MessageFragment.this;
                if (fragment.selectionMode) {
                    if (fragment.selectedIds.contains(row.callerId)) {
                        fragment.selectedIds.remove(row.callerId);
                        overlayView.setVisibility(View.GONE);
                        if (fragment.selectedIds.size() == 1) {
                            fragment.showActionButtons();
                        } else if (fragment.selectedIds.size() == 0) {
                            fragment.resetToolbar();
                        }
                    } else {
                        fragment.selectedIds.add(row.callerId);
                        overlayView.setVisibility(View.VISIBLE);
                        if (fragment.selectedIds.size() > 1) {
                            hideActionButtons(fragment);
                        }
                    }
                    updateSelectionActions(fragment);
                    updateSelectionCount(fragment);
                } else {
                    MimeType mimeType = row.mimeType;
                    if (mimeType != MimeType.Audio && mimeType != MimeType.Unknown) {
                        if (mimeType == MimeType.Location) {
                            // The content location:{{1.5,2.5}} becomes 1.5 and 2.5. Anything other
                            // than two parts opens 0,0, and a parse failure shows an error
                            // message.
                            String[] location = row.content.replace("location:{{", "").replace("}}", "").split(",");
                            try {
                                double latitude = 0.0;
                                double longitude;
                                if (location.length == 2) {
                                    latitude = Double.parseDouble(location[0].trim());
                                    longitude = Double.parseDouble(location[1].trim());
                                } else {
                                    longitude = 0.0;
                                }
                                LatLng mapLoc = new LatLng(latitude, longitude);
                                openLocationInMaps(fragment, mapLoc.latitude, mapLoc.longitude);
                            } catch (Exception e) {
                                AppLog.showMessage(fragment.getString(R.string.errorOpeningLocation));
                                e.printStackTrace();
                            }
                        } else if (mimeType == MimeType.LocationRequest) {
                            // Only received requests act; a tap on your own request does nothing.
                            if (row.type != 0) {
                                // The code treats -1 as no recorded grant; 86400000 ms is 24 × 60
                                // × 60 × 1000.
                                long grantedTime = com.google.android.gms.internal.drive.LocationShareGrants.grantedTime(phoneNumber);
                                // Location sharing is granted for 24 hours
                                if (grantedTime != -1L && System.currentTimeMillis() - grantedTime < 86400000L) {
                                    AppLog.showMessage(fragment.getString(R.string.alreadyGrantedLocation));
                                    return;
                                }
                                // With location on, the user is asked to confirm a 24-hour share.
                                // With it off, the user is offered the location settings.
                                if (IMSNetworkUtil.isLocationEnabled(fragment.getActivity())) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                                    builder.setTitle(fragment.getString(R.string.areYouSure));
                                    builder.setMessage(fragment.getString(R.string.shareLocationFor24Hour));
                                    builder.setPositiveButton(fragment.getString(R.string.ok),
                                            new ShareLocationConfirmListener(this));
                                    builder.setNegativeButton(fragment.getString(R.string.neverMind),
                                            new DismissDialogListener());
                                    builder.create().show();
                                } else {
                                    Context activity = fragment.getActivity();
                                    if (!IMSNetworkUtil.isLocationEnabled(activity)) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle(activity.getResources().getString(R.string.gps_network_not_enabled));
                                        builder.setMessage(activity.getResources().getString(R.string.open_location_settings));
                                        builder.setPositiveButton(activity.getResources().getString(R.string.ok),
                                                new OpenLocationSettingsListener(activity));
                                        builder.setNegativeButton(activity.getString(R.string.neverMind),
                                                new CancelLocationListener());
                                        builder.show();
                                    } else {
                                        AppLog.showMessage(activity.getResources().getString(R.string.locationAccessIsOn));
                                    }
                                }
                            }
                        } else {
                            File messageFile = file;
                            if (messageFile != null) {
                                openFile(messageFile);
                            }
                        }
                    }
                }
            }

            /**
             * Reattaches every listener for the current row. Rows of non-digit chats get no
             * listeners, and their overlay is hidden here. The content area takes taps only for
             * text rows, while every part takes long presses. The overlay is then set from
             * selectedIds.
             */
            public final void bindListeners() {
                if (!TextUtils.isDigitsOnly(phoneNumber)) {
                    overlayView.setVisibility(View.GONE);
                    return;
                }
                if (row.mimeType == MimeType.Unknown) {
                    contentLayout.setOnClickListener(clickListener);
                } else {
                    contentLayout.setOnClickListener(null);
                }
                contentLayout.setOnLongClickListener(longClickListener);
                messageView.setOnLongClickListener(longClickListener);
                messageView.setOnClickListener(clickListener);
                imageView.setOnLongClickListener(longClickListener);
                imageView.setOnClickListener(clickListener);
                contactLayout.setOnLongClickListener(longClickListener);
                contactLayout.setOnClickListener(clickListener);
                mapBackground.setOnLongClickListener(longClickListener);
                mapBackground.setOnClickListener(clickListener);
                audioLayout.setOnLongClickListener(longClickListener);
                audioLayout.setOnClickListener(clickListener);
                playPauseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the playing row stops it. Otherwise every visible holder is
                        // reset to the play icon, the shared player is released, and a new one is
                        // prepared from the file path on the calling thread. Progress updates
                        // start 100 ms later, and the completion listener resets this row. A
                        // failed prepare stops playback and restores the icons.
                        if (playingPosition == getAdapterPosition()) {
                            stopAudio();
                        } else {
                            if (playingPosition != -1) {
                                playingPosition = -1;
                                MessageListAdapter.this.notifyDataSetChanged();
                            }
                            for (int i = 0; i < messageList.getChildCount(); i++) {
                                RecyclerView.ViewHolder other = messageList.getChildViewHolder(messageList.getChildAt(i));
                                if (other instanceof MessageViewHolder && other != MessageViewHolder.this) {
                                    ((MessageViewHolder) other).playingPosition = -1;
                                    ((MessageViewHolder) other).playPauseView.setImageResource(R.drawable.play_large);
                                }
                            }
                            String fileUri = row.filePath;
                            playingPosition = getAdapterPosition();
                            AppLog.log("playAudio");
                            try {
                                releasePlayer();
                                playPauseView.setImageResource(R.drawable.pause);
                                playPauseView.setImageResource(R.drawable.pause);
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(fileUri);
                                mediaPlayer.prepare();
                                new Handler().postDelayed(new AudioProgressRunnable(MessageViewHolder.this), 100L);
                                mediaPlayer.setOnCompletionListener(new AudioCompletionListener(MessageViewHolder.this));
                                mediaPlayer.start();
                            } catch (Exception e) {
                                AppLog.log(e.getLocalizedMessage());
                                stopAudio();
                                e.printStackTrace();
                            }
                        }
                    }
                });
                if (selectionMode && selectedIds.contains(row.callerId)) {
                    overlayView.setVisibility(View.VISIBLE);
                } else {
                    overlayView.setVisibility(View.GONE);
                }
                quoteLayout.setOnClickListener(quoteClickListener);
            }

            /**
             * Draws a file row. It hides the other content and shows the caption text, then picks
             * a view by delivery status: 2 shows receiving progress, 7347 a download prompt, and
             * 404 on an incoming or 405 on an outgoing row a retry state. Otherwise an existing
             * file is drawn by MIME type, and a missing file hides the bubble. Exceptions are
             * printed.
             */
            public final void renderContent() {
                try {
                    iconOverlayView.setVisibility(View.GONE);
                    contactLayout.setVisibility(View.GONE);
                    mapLayout.setVisibility(View.GONE);
                    audioLayout.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    String displayText = MessageMediaHelper.getDisplayText(this.row.content);
                    if (TextUtils.isEmpty(displayText)) {
                        messageView.setVisibility(View.GONE);
                    } else {
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(displayText);
                    }
                    // Received captions: sendFILE:{{{/a.jpg:::::caption{{hi}},remoteCallID… keeps
                    // the part before remoteCallID, drops the }}, and splits on the five colons.
                    // That leaves caption{{hi, from which hi is shown.
                    if (this.row.content.startsWith("sendFILE:{{{") && this.row.content.contains("}},")) {
                        String[] phoneNoAndCaption = this.row.content.split("remoteCallID");
                        if (phoneNoAndCaption[0].contains(":::::")) {
                            phoneNoAndCaption[0] = phoneNoAndCaption[0].replace("}},", "");
                            String[] phoneNoAndCaptionArr = phoneNoAndCaption[0].split(":::::");
                            if (phoneNoAndCaptionArr.length > 1) {
                                phoneNoAndCaptionArr[1] = phoneNoAndCaptionArr[1].replace("caption{{", "");
                                Timber.d("MessageText: " + phoneNoAndCaptionArr[1]);
                                messageView.setText(phoneNoAndCaptionArr[1].trim());
                                messageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    MessageRow row = this.row;
                    int deliveryStatus = row.deliveryStatus;
                    if (deliveryStatus == 2) {
                        showReceiving();
                    } else if (deliveryStatus == 7347) {
                        openDownloadPrompt();
                    } else if (deliveryStatus == 404 && row.type == 1 || deliveryStatus == 405 && row.type == 0) {
                        showRetryState();
                    } else if ((file = new File(this.row.filePath)).exists()) {
                        // Image, video, audio and contact rows return after drawing. Document and
                        // Unknown end with the generic file icon. Other types return with only the
                        // image view shown.
                        switch (this.row.mimeType) {
                            case Image:
                                showImage(this.row.filePath);
                                return;
                            case Video:
                                showVideo(this.row.filePath);
                                return;
                            case Audio:
                                showAudio(this.row.filePath);
                                return;
                            case Contact:
                                showVCard(this.row.filePath);
                                return;
                            case Document:
                                showGenericFile();
                                break;
                            case Unknown:
                                break;
                            default:
                                return;
                        }
                        showGenericFile();
                    } else {
                        showBrokenFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * Sets the bubble background, the avatar and the delivery icon. The avatar shows on
             * the first row, when the sender side changes from the row before, or after a Dummy
             * row. Raw type 3 is rewritten to 0 in the row and remembered as deliveryMode 1, which
             * selects a different icon mapping.
             */
            public final void bindStatus(int position) {
                boolean showAvatar;
                if (position == 0) {
                    showAvatar = true;
                } else {
                    // Peeks at the row before and then returns the cursor to this row, which
                    // bindDate relies on.
                    messageCursor.moveToPosition(position - 1);
                    int previousType = messageCursor.getInt(messageCursor.getColumnIndex("type"));
                    if (this.row.type == previousType) {
                        String dummy = MimeType.Dummy.toString();
                        showAvatar = dummy.equals(messageCursor.getString(messageCursor.getColumnIndex("mime_type")));
                    } else {
                        showAvatar = true;
                    }
                    messageCursor.moveToPosition(position);
                }
                MessageRow row = this.row;
                int type = row.type;
                deliveryMode = type == 3 ? 1 : 0;
                if (type == 3) {
                    type = 0;
                }
                row.type = type;
                if (type == 0) {
                    if (showAvatar) {
                        contentLayout.setBackgroundResource(R.drawable.outgoing_message_bg_cornered);
                        FragmentActivity activity = getActivity();
                        String ownUri = ownPhotoUri;
                        ImageView avatar = this.avatarView;
                        UserPrefs.getFullName();
                        ImageUtil.loadImage(activity, ownUri, avatar);
                        this.avatarView.setVisibility(View.VISIBLE);
                    } else {
                        contentLayout.setBackgroundResource(R.drawable.outgoing_message_bg_cornered);
                        this.avatarView.setVisibility(View.INVISIBLE);
                    }
                    // In deliveryMode 1, status 200 shows the delivery icon and 404 the failure
                    // mark; 100 and any other status show neither.
                    if (deliveryMode == 1) {
                        int deliveryStatus = this.row.deliveryStatus;
                        if (deliveryStatus == 200) {
                            failedView.setVisibility(View.INVISIBLE);
                            deliveryView.setVisibility(View.VISIBLE);
                            Timber.e("delivery status : successful");
                        } else if (deliveryStatus == 100) {
                            Timber.e("delivery status : pending");
                            failedView.setVisibility(View.INVISIBLE);
                            deliveryView.setVisibility(View.GONE);
                        } else if (deliveryStatus == 404) {
                            failedView.setVisibility(View.VISIBLE);
                            deliveryView.setVisibility(View.GONE);
                            Timber.e("delivery status : failed");
                        } else {
                            Timber.e("delivery status : else");
                            failedView.setVisibility(View.INVISIBLE);
                            deliveryView.setVisibility(View.GONE);
                        }
                    } else {
                        // Normal outgoing rows: 3210 shows the seen icon, 200 the delivered icon
                        // and 100 the read icon. 404 shows the failure mark only for rows without
                        // a file path. Any other status hides the icon.
                        MessageRow current = this.row;
                        int deliveryStatus = current.deliveryStatus;
                        if (deliveryStatus == 3210) {
                            failedView.setVisibility(View.GONE);
                            deliveryView.setVisibility(View.VISIBLE);
                            deliveryView.setImageResource(R.drawable.message_seen);
                        } else if (deliveryStatus == 200) {
                            failedView.setVisibility(View.GONE);
                            deliveryView.setVisibility(View.VISIBLE);
                            deliveryView.setImageResource(R.drawable.delivered_message);
                        } else if (deliveryStatus == 100) {
                            failedView.setVisibility(View.GONE);
                            deliveryView.setVisibility(View.VISIBLE);
                            deliveryView.setImageResource(R.drawable.message_read);
                        } else if (deliveryStatus == 404) {
                            String filePath = current.filePath;
                            if (filePath != null && filePath.length() != 0) {
                                failedView.setVisibility(View.GONE);
                            } else {
                                failedView.setVisibility(View.VISIBLE);
                            }
                            deliveryView.setVisibility(View.GONE);
                        } else {
                            failedView.setVisibility(View.GONE);
                            deliveryView.setVisibility(View.INVISIBLE);
                            deliveryView.setImageResource(R.drawable.ic_chat_clock);
                        }
                    }
                }
                // Incoming styling follows the view type chosen in getItemViewType, not the
                // rewritten row type. Grouped incoming rows get a rectangular bubble.
                if ((viewType & RECEIVE_VIEW) != 0) {
                    if (showAvatar) {
                        contentLayout.setBackgroundResource(R.drawable.incoming_message_bg_cornered);
                        FragmentActivity activity = getActivity();
                        String contactUri = photoUri;
                        ImageView avatar = this.avatarView;
                        String cachedName = DataCache.codeMap.get(phoneNumber);
                        ImageUtil.loadImage(activity, contactUri, avatar);
                        this.avatarView.setVisibility(View.VISIBLE);
                    } else {
                        contentLayout.setBackgroundResource(R.drawable.incoming_message_bg_rectangular);
                        this.avatarView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            /**
             * Shows the quote block when the row has a quote id: the sender name, then either the
             * quoted text or an icon and preview for non-text quotes. Errors are logged and leave
             * the block partly filled.
             */
            public final void bindQuote() {
                if (TextUtils.isEmpty(row.quoteCid)) {
                    quoteLayout.setVisibility(View.GONE);
                } else {
                    try {
                        quoteLayout.setVisibility(View.VISIBLE);
                        bindSenderName(row.quoteFromUser);
                        MimeType mimeType = MimeTypeResolver.getMimeType(row.quotePreview);
                        if (mimeType == MimeType.Unknown) {
                            String content = row.quotePreview;
                            quoteThumbView.setVisibility(View.GONE);
                            quoteNonTextView.setVisibility(View.GONE);
                            quoteTextView.setVisibility(View.VISIBLE);
                            quoteTextView.setText(content);
                        } else {
                            bindQuotePreview(mimeType, row.quotePreview);
                        }
                    } catch (Exception e) {
                        debugLogger.info(e.getLocalizedMessage());
                    }
                }
            }

            /**
             * The retry button downloads again for incoming rows and for outgoing rows with status
             * 405, and uploads again for every other row. An upload whose content carries a
             * caption sends the caption back: senderSendFILESender:{{{/a.jpg:::::hi}}} strips to
             * /a.jpg:::::hi, giving caption hi. The download layout always retries a download.
             */
            public final void bindRetryButtons() {
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageRow current = row;
                        int type = current.type;
                        if (type != 1 && (type != 0 || current.deliveryStatus != 405)) {
                            MessageFragment fragment = MessageFragment.this;
                            String number = phoneNumber;
                            String filePath = current.filePath;
                            String callerId = current.callerId;
                            String content = current.content;
                            if (content.contains(":::::")) {
                                String[] phoneNoAndCaption = content.replace("sendFILE:{{{", "")
                                        .replace("senderSendFILESender:{{{", "")
                                        .replace("}}}", "").replace("}}}", "").split(":::::");
                                if (phoneNoAndCaption.length > 1) {
                                    String caption = phoneNoAndCaption[1];
                                    Intent msgIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                                    msgIntent.putExtra("fileuploadretry",
                                            new String[]{number, "", filePath, callerId, caption});
                                    LocalBroadcaster.getInstance(fragment.getActivity()).sendBroadcast(msgIntent);
                                } else {
                                    fragment.sendFileUploadRetry(number, "", filePath, callerId);
                                }
                            } else {
                                fragment.sendFileUploadRetry(number, "", filePath, callerId);
                            }
                        } else {
                            sendFileDownloadRetry(MessageFragment.this, phoneNumber, current.filePath,
                                    current.callerId, current.content);
                        }
                    }
                });
                downloadLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageRow current = row;
                        sendFileDownloadRetry(MessageFragment.this, phoneNumber, current.filePath,
                                current.callerId, current.content);
                    }
                });
                // Only outgoing file rows with the senderSendFILESender prefix show upload
                // controls: status -1 shows live progress and 404 the retry button. Every other
                // row hides progress, download and retry here; renderContent, which runs next, may
                // show them again for its own statuses.
                String filePath = this.row.filePath;
                if (filePath != null && filePath.length() > 0 && this.row.content.length() > 0
                        && this.row.content.startsWith("senderSendFILESender:{{{")) {
                    MessageRow current = this.row;
                    if (current.type == 0) {
                        int deliveryStatus = current.deliveryStatus;
                        if (deliveryStatus == -1 || deliveryStatus == 404) {
                            if (deliveryStatus == -1) {
                                progressLayout.setVisibility(View.VISIBLE);
                                ProgressTracker.bindView(progressTextView, this.row.callerId);
                                retryButton.setVisibility(View.GONE);
                                downloadLayout.setVisibility(View.GONE);
                                return;
                            }
                            progressLayout.setVisibility(View.GONE);
                            retryButton.setVisibility(View.VISIBLE);
                            downloadLayout.setVisibility(View.GONE);
                            return;
                        }
                    }
                }
                progressLayout.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
            }

            /**
             * Opens a file according to the MIME type of its extension. For an incoming message
             * with status 200, a seen receipt is sent first. Images, videos and audio open in the
             * app's own viewers; other types go through a chooser with a FileProvider URI and read
             * permission. An unknown type shows an alert, and a missing file does nothing.
             */
            public final void openFile(File file) {
                if (file == null) {
                    return;
                }
                String mimeType;
                try {
                    // A path ending in photo.jpg gives the extension jpg and the type image/jpeg.
                    // A URL failure or a null falls back to application/octet-stream.
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                } catch (MalformedURLException e) {
                    Timber.e("Exception in determineFileMimeType");
                    e.printStackTrace();
                    mimeType = "application/octet-stream";
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Timber.e("Exception in determineFileMimeType");
                    mimeType = "application/octet-stream";
                }
                Timber.d("File Name " + file.getName() + " Type " + mimeType);
                if (file.exists()) {
                    MessageRow current = this.row;
                    if (current.type == 1 && current.deliveryStatus == 200) {
                        sendSeenStatus(current.callerId);
                    }
                    if (mimeType != null) {
                        if (mimeType.contains("image")) {
                            try {
                                Intent photoIntent = new Intent(getActivity(), ImageDialog.class);
                                photoIntent.putExtra("FILE_PATH", file.getAbsolutePath());
                                startActivity(photoIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Timber.e("Exception in opening image file");
                            }
                        } else if (mimeType.contains("video")) {
                            try {
                                Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                                videoIntent.putExtra("FILE_PATH", file.getAbsolutePath());
                                startActivity(videoIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Timber.e("Exception in opening video file");
                            }
                        } else if (mimeType.contains("audio")) {
                            try {
                                Intent audioIntent = new Intent(getActivity(), AudioPlayerActivity.class);
                                audioIntent.putExtra("AUDIO_FILE_PATH", file.getAbsolutePath());
                                startActivity(audioIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Timber.e("Exception in opening audio file");
                            }
                        } else {
                            try {
                                Intent target = new Intent(Intent.ACTION_VIEW);
                                // The authority must match a FileProvider declared for this
                                // package. Otherwise getUriForFile throws, and the catch logs that
                                // no app was found.
                                String providerAuthority = AppConfig.getInstance().context.getPackageName()
                                        + ".my.package.name.provider";
                                Uri fileUri = FileProvider.getUriForFile(AppConfig.getInstance().context,
                                        providerAuthority, file);
                                Timber.d("openDocument: fileUri " + fileUri);
                                target.setDataAndType(fileUri, mimeType);
                                target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Intent intent = Intent.createChooser(target, AppStrings.getString(R.string.option));
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppConfig.getInstance().context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.log(getString(R.string.noAppFound));
                            }
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Can not determine file anInt");
                        Timber.d("Showing alert dialog: can not determine file anInt");
                        builder.create().show();
                    }
                }
            }

            /**
             * Sets up an audio row at rest: play icon, the duration label for the file, and
             * progress 0. Dragging the bar seeks only while the shared player is playing;
             * otherwise the bar snaps back to 0.
             */
            public final void showAudio(String audioFilePath) {
                playPauseView.setImageDrawable(getResources().getDrawable(R.drawable.play_large));
                durationView.setText(androidx.savedstate.AudioDurationLabel.forFile(audioFilePath));
                audioSeekBar.setProgress(0);
                audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            MediaPlayer player = mediaPlayer;
                            if (player != null && player.isPlaying()) {
                                mediaPlayer.seekTo(progress);
                            } else {
                                audioSeekBar.setProgress(0);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                audioLayout.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                contactLayout.setVisibility(View.GONE);
                mapLayout.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
            }

            /**
             * Reads the first vCard as version 2.1 and shows its formatted name and every
             * telephone number, each followed by a line break, so the numbers 111 and 222 give two
             * lines before truncation. Exceptions pass up to renderContent's catch, and a missing
             * file leaves the views unchanged.
             */
            public final void showVCard(String filePath) throws IOException {
                File file = new File(filePath);
                if (file.exists()) {
                    VCardVersion version = VCardVersion.V2_1;
                    FileReader fileReader = new FileReader(file);
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    VCardReader vCardReader = new VCardReader(bufferedReader, version);
                    VCard vCard;
                    try {
                        vCard = vCardReader.readNext();
                    } finally {
                        vCardReader.close();
                    }
                    String fullName = vCard.getFormattedName().getValue();
                    String phones = "";
                    for (Telephone telephone : vCard.getTelephoneNumbers()) {
                        phones = phones + telephone.getText() + "\n";
                    }
                    if (!TextUtils.isEmpty(phones)) {
                        phones = TextFormatter.truncate(phones, 1, 0);
                    }
                    contactLayout.setVisibility(View.VISIBLE);
                    iconOverlayView.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    mapLayout.setVisibility(View.GONE);
                    TextView tvConName = contactLayout.findViewById(R.id.tvContactName);
                    TextView tvConMobile = contactLayout.findViewById(R.id.tvContactNumber);
                    tvConName.setText(fullName);
                    tvConMobile.setText(phones);
                    contactLayout.setOnClickListener(new ContactClickListener(this, fullName, phones));
                }
            }

            /**
             * A missing file hides both the image and the whole bubble.
             */
            public final void showBrokenFile() {
                int dpMargin = DimensionUtil.dpToPx(20.0F, getActivity());
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setMargins(0, dpMargin, 0, 0);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.file_broken);
                imageView.setVisibility(View.GONE);
                bodyLayout.setVisibility(View.GONE);
            }

            /**
             * Centres the generic file icon without scaling it.
             */
            public final void showGenericFile() {
                int dpMargin = DimensionUtil.dpToPx(20.0F, getActivity());
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setMargins(0, dpMargin, 0, 0);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setImageResource(R.drawable.ic_generic_file);
                imageView.setVisibility(View.VISIBLE);
            }

            /**
             * Loads the image with Glide, centre-cropped and without animation, falling back to
             * the broken-file icon on error.
             */
            public final void showImage(String filePath) {
                audioLayout.setVisibility(View.GONE);
                contactLayout.setVisibility(View.GONE);
                mapLayout.setVisibility(View.GONE);
                new RelativeLayout.LayoutParams(mediaWidthPx, mediaWidthPx);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setVisibility(View.VISIBLE);
                RequestBuilder<?> request = Glide.with(MessageFragment.this).load(filePath);
                request.dontAnimate();
                request.centerCrop();
                request.error(R.drawable.file_broken);
                request.into(imageView);
            }

            /**
             * Quote preview for non-text content. It shows the icon for the MIME type and, as
             * label, the media text or else the type's name. Images and videos get a thumbnail
             * from quoteFilePath, and locations a static map of the quoted point. Other types get
             * no thumbnail.
             */
            public final void bindQuotePreview(MimeType mimeType, String content) {
                quoteThumbView.setVisibility(View.GONE);
                quoteTextView.setVisibility(View.GONE);
                quoteNonTextView.setVisibility(View.VISIBLE);
                int resId = MimeTypeIcons.getIconResId(mimeType);
                quoteNonTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                String mediaText = MessageMediaHelper.getDisplayText(content);
                String label = TextUtils.isEmpty(mediaText) ? mimeType.name() : mediaText;
                quoteNonTextView.setText(label);
                if (mimeType != MimeType.Image && mimeType != MimeType.Video) {
                    if (mimeType == MimeType.Location) {
                        String contentPreview = row.quotePreview;
                        quoteThumbView.setVisibility(View.VISIBLE);
                        // Parses location:{{lat,lon}}. Anything but two numbers leaves 0,0, and a
                        // parse error is printed.
                        String[] locTokens = contentPreview.replace("location:{{", "").replace("}}", "").split(",");
                        double lat = 0, lon = 0;
                        try {
                            if (locTokens.length == 2) {
                                lat = Double.parseDouble(locTokens[0].trim());
                                lon = Double.parseDouble(locTokens[1].trim());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        LatLng location = new LatLng(lat, lon);
                        int size = getResources().getDimensionPixelSize(R.dimen.messageQuoteThumbSize);
                        // The static map is a square of the thumbnail dimension in pixels (a value
                        // of 120 gives 120x120), with a marker at the point and zoom 16.
                        String maplink = "https://maps.googleapis.com/maps/api/staticmap?zoom=16&size=" + size + "x" + size
                                + "&markers=size:mid|color:red|" + location.latitude + "," + location.longitude
                                + "&sensor=false";
                        RequestBuilder<?> request = Glide.with(getActivity()).load(Uri.parse(maplink));
                        request.dontAnimate();
                        request.fitCenter();
                        request.override(size, size);
                        request.error(R.drawable.file_broken);
                        request.into(quoteThumbView);
                    } else {
                        quoteThumbView.setVisibility(View.GONE);
                    }
                } else {
                    String filePath = row.quoteFilePath;
                    quoteThumbView.setVisibility(View.VISIBLE);
                    quoteTextView.setVisibility(View.GONE);
                    int thumbSize = getResources().getDimensionPixelSize(R.dimen.messageQuoteThumbSize);
                    RequestBuilder<?> request = Glide.with(getActivity()).load(filePath);
                    request.fitCenter();
                    request.override(thumbSize, thumbSize);
                    request.dontAnimate();
                    request.error(R.drawable.ic_preview_error);
                    request.into(quoteThumbView);
                }
            }

            /**
             * Shows the quoted sender. The user's own username becomes you, a key found in
             * DataCache.codeMap is replaced by its mapped value, and anything else is shown as it
             * is.
             */
            public final void bindSenderName(String name) {
                if (UserPrefs.getUsername().equals(name)) {
                    name = getString(R.string.you);
                } else if (DataCache.codeMap.containsKey(name)) {
                    name = DataCache.codeMap.get(name);
                } else if (name.equals(UserPrefs.getUsername())) {
                    name = getString(R.string.you);
                }
                quoteNameView.setText(name);
            }

            /**
             * Video thumbnail with the overlay icon shown, loaded by Glide with centre crop and
             * then circle crop.
             */
            public final void showVideo(String filePath) {
                audioLayout.setVisibility(View.GONE);
                contactLayout.setVisibility(View.GONE);
                mapLayout.setVisibility(View.GONE);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setVisibility(View.VISIBLE);
                iconOverlayView.setVisibility(View.VISIBLE);
                RequestBuilder<?> request = Glide.with(MessageFragment.this).load(filePath);
                request.dontAnimate();
                request.centerCrop();
                request.circleCrop();
                request.error(R.drawable.file_broken);
                request.into(imageView);
            }

            /**
             * Shows the download prompt over a placeholder circle and hides progress and retry.
             */
            public final void openDownloadPrompt() {
                Timber.d("Click to download file path " + row.filePath);
                int dpMargin = DimensionUtil.dpToPx(30.0F, getActivity());
                int doubleMargin = dpMargin * 2;
                int imageSize = maxMediaWidth / 2 - doubleMargin;
                new RelativeLayout.LayoutParams(imageSize, imageSize).setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
                progressLayout.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                Glide.with(MessageFragment.this).load(R.drawable.rectangle).circleCrop().into(imageView);
            }

            /**
             * Day header. It is hidden at the header position and shown on the first message
             * unless that is a Dummy row. On later rows it shows only when the day differs from
             * the row before or that row is a Dummy. Today's date reads as today.
             */
            public final void bindDate() {
                if (getAdapterPosition() == 0) {
                    dayTimeView.setVisibility(View.GONE);
                } else if (getAdapterPosition() == 1) {
                    if (row.mimeType == MimeType.Dummy) {
                        dayTimeView.setVisibility(View.GONE);
                    } else {
                        dayTimeView.setVisibility(View.VISIBLE);
                        String date = dayFormat.format(row.date);
                        if (dayFormat.format(System.currentTimeMillis()).equals(date)) {
                            dayTimeView.setText(getString(R.string.today));
                        } else {
                            dayTimeView.setText(date);
                        }
                    }
                } else {
                    // Show the day header only when the day changes from the previous message
                    messageCursor.moveToPrevious();
                    // Steps back one row and forward again. This relies on the cursor sitting on
                    // this row, where bindStatus left it.
                    MessageRow previousRow = new MessageRow(messageCursor);
                    messageCursor.moveToNext();
                    String date = dayFormat.format(row.date);
                    if (previousRow.mimeType == MimeType.Dummy) {
                        dayTimeView.setVisibility(View.VISIBLE);
                        if (dayFormat.format(System.currentTimeMillis()).equals(date)) {
                            dayTimeView.setText(getString(R.string.today));
                        } else {
                            dayTimeView.setText(date);
                        }
                    } else if (dayFormat.format(previousRow.date).equals(date)) {
                        dayTimeView.setVisibility(View.GONE);
                    } else {
                        dayTimeView.setVisibility(View.VISIBLE);
                        if (dayFormat.format(System.currentTimeMillis()).equals(date)) {
                            dayTimeView.setText(getString(R.string.today));
                        } else {
                            dayTimeView.setText(date);
                        }
                    }
                }
            }

            /**
             * Retry state: a placeholder circle, the retry button, no progress or download prompt,
             * and a visible bubble.
             */
            public final void showRetryState() {
                int dpMargin = DimensionUtil.dpToPx(30.0F, getActivity());
                int doubleMargin = dpMargin * 2;
                int imageSize = maxMediaWidth / 2 - doubleMargin;
                new RelativeLayout.LayoutParams(imageSize, imageSize).setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
                Glide.with(MessageFragment.this).load(R.drawable.rectangle).circleCrop().into(imageView);
                imageView.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                bodyLayout.setVisibility(View.VISIBLE);
            }

            /**
             * Location request rows show a fixed preview drawable in the map area.
             */
            public final void showLocationRequest() {
                audioLayout.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                contactLayout.setVisibility(View.GONE);
                iconOverlayView.setVisibility(View.GONE);
                mapLayout.setVisibility(View.VISIBLE);
                RequestBuilder<?> requestBuilder = Glide.with(MessageFragment.this)
                        .load(R.drawable.location_request_preview);
                requestBuilder.fitCenter();
                requestBuilder.dontAnimate();
                requestBuilder.into(mapImageView);
            }

            /**
             * Parses the location, makes the map tappable so it opens in the maps app, and loads a
             * 375 by 225 static map with a marker. A malformed value shows 0,0.
             */
            public final void showLocation() {
                audioLayout.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                contactLayout.setVisibility(View.GONE);
                iconOverlayView.setVisibility(View.GONE);
                mapLayout.setVisibility(View.VISIBLE);
                String[] location = row.content.replace("location:{{", "").replace("}}", "").split(",");
                double latit = 0.0;
                double longit;
                try {
                    if (location.length == 2) {
                        latit = Double.parseDouble(location[0].trim());
                        longit = Double.parseDouble(location[1].trim());
                    } else {
                        longit = 0.0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    longit = 0.0;
                }
                final LatLng mapLoc = new LatLng(latit, longit);
                mapBackground.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLocationInMaps(MessageFragment.this, mapLoc.latitude, mapLoc.longitude);
                    }
                });
                String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?zoom=16&size=375x225&markers=size:mid|color:red|"
                        + mapLoc.latitude + "," + mapLoc.longitude + "&sensor=false";
                RequestBuilder<?> requestBuilder = Glide.with(MessageFragment.this).load(Uri.parse(mapUrl));
                requestBuilder.fitCenter();
                requestBuilder.dontAnimate();
                requestBuilder.into(mapImageView);
            }

            /**
             * Receiving state: the progress text is bound to the row's callerId so progress
             * broadcasts update it; retry and the download prompt are hidden.
             */
            public final void showReceiving() {
                Timber.d("Receiving file path " + row.filePath);
                int dpMargin = DimensionUtil.dpToPx(30.0F, getActivity());
                int doubleMargin = dpMargin * 2;
                int imageSize = maxMediaWidth / 2 - doubleMargin;
                new RelativeLayout.LayoutParams(imageSize, imageSize).setMargins(dpMargin, dpMargin, dpMargin, dpMargin);
                progressLayout.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                ProgressTracker.bindView(progressTextView, row.callerId);
                retryButton.setVisibility(View.GONE);
                Glide.with(MessageFragment.this).load(R.drawable.rectangle).circleCrop().into(imageView);
            }

            public final void showText() {
                contactLayout.setVisibility(View.GONE);
                audioLayout.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                iconOverlayView.setVisibility(View.GONE);
                mapLayout.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(searchText)) {
                    TextView textView = messageView;
                    String wrapped = TextUtils.htmlEncode(row.content).replace("\n", "<br>");
                    // The content is HTML-escaped and then parsed, so any markup in a message
                    // shows as literal text. The padding is written as &#160; so fromHtml keeps it
                    // as non-breaking spaces instead of collapsing it.
                    textView.setText(Html.fromHtml(wrapped + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                } else {
                    // Highlight every occurrence of the search text
                    String content = row.content;
                    String query = searchText;
                    SpannableString highlighted;
                    if (TextUtils.isEmpty(query)) {
                        highlighted = new SpannableString(content);
                    } else {
                        // The query is matched as literal text, lowercased on both sides. Its
                        // first "+" is made optional, so "+123" also matches "123".
                        Matcher matcher = Pattern.compile(Pattern.quote(query.toLowerCase()).replaceFirst("[+]", "\\\\E[+]?\\\\Q"))
                                .matcher(content.toLowerCase());
                        highlighted = new SpannableString(Html.fromHtml(TextUtils.htmlEncode(content).replace("\n", "<br>")
                                + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                        while (matcher.find()) {
                            highlighted.setSpan(new BackgroundColorSpan(com.google.android.gms.measurement.internal.SearchHighlight.MATCH_BACKGROUND),
                                    matcher.start(), matcher.end(), 0);
                        }
                    }
                    messageView.setText(highlighted);
                }
                // Caps the bubble text at maxMediaWidth, then makes web, email, phone and map text
                // tappable.
                messageView.setMaxWidth(maxMediaWidth);
                Linkify.addLinks(messageView, Linkify.ALL);
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            /**
             * Stops playback for this row: clears its playing position, releases the shared
             * player, and restores the play icon, the bar and the duration.
             */
            public final void stopAudio() {
                playingPosition = -1;
                AppLog.log("stopAudio");
                releasePlayer();
                playPauseView.setImageResource(R.drawable.play_large);
                audioSeekBar.setProgress(0);
                durationView.setText(androidx.savedstate.AudioDurationLabel.forFile(row.filePath));
            }

            /**
             * Click handler installed by the constructor; it opens the row's file when one has
             * been resolved.
             */
            @Override
            public void onClick(View v) {
                Timber.d("onClick of file view");
                openFile(file);
            }
        }

        /**
         * Missed-call row; onBindViewHolder fills the call type and time and attaches a click
         * listener with the stripped call content.
         */
        public final class CallViewHolder extends RecyclerView.ViewHolder {
            public MessageRow row;
            public TextView   infoView;
            public TextView   callTypeView;

            public CallViewHolder(View itemView) {
                super(itemView);
                infoView = (TextView) itemView.findViewById(R.id.info);
                callTypeView = (TextView) itemView.findViewById(R.id.tvCallType);
            }
        }

        /**
         * Header row, kept hidden. It still occupies position 0, which is why every message
         * position is offset by one.
         */
        public final class EncryptedViewHolder extends RecyclerView.ViewHolder {
            public EncryptedViewHolder(View itemView) {
                super(itemView);
                itemView.setVisibility(View.GONE);
            }
        }

        /**
         * Row shown when the cursor has no messages; onBindViewHolder sets its text.
         */
        public final class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView emptyView;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                emptyView = (TextView) itemView.findViewById(R.id.empty_description);
            }
        }

        /**
         * Copy of the cursor's current row, so binding can move the cursor without losing these
         * values. edited is true when editcount is above 0.
         */
        public final class MessageRow {
            public int      isBroadcast = 0;
            public String   content;
            public String   filePath;
            public long     date;
            public int      deliveryStatus;
            public int      type;
            public String   callerId;
            public MimeType mimeType;
            public boolean  edited;
            public String   quoteCid;
            public String   quotePreview;
            public String   quoteFromUser;
            public String   quoteFilePath;

            public MessageRow(Cursor cursor) {
                content = cursor.getString(cursor.getColumnIndex("content"));
                filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                date = cursor.getLong(cursor.getColumnIndex("date"));
                deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
                type = cursor.getInt(cursor.getColumnIndex("type"));
                callerId = cursor.getString(cursor.getColumnIndex("callerid"));
                mimeType = MimeTypeResolver.fromMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
                edited = cursor.getInt(cursor.getColumnIndex("editcount")) > 0;
                cursor.getString(cursor.getColumnIndex("ocid"));
                quoteCid = cursor.getString(cursor.getColumnIndex("qcid"));
                quotePreview = cursor.getString(cursor.getColumnIndex("quote_preview_content"));
                quoteFromUser = cursor.getString(cursor.getColumnIndex("quote_from_user"));
                quoteFilePath = cursor.getString(cursor.getColumnIndex("quote_file_path"));
                isBroadcast = cursor.getInt(cursor.getColumnIndex("is_broadcast_message"));
            }
        }
    }

    // Queries the SMS rate for the current number
    public final class SmsRateTask extends AsyncTask {
        @Override
        public final Object doInBackground(Object[] params) {
            String[] args = (String[]) params;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(CHECK_RATE_URL).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                HashMap<String, String> map = new HashMap<>();
                map.put("username", args[0]);
                map.put("dialedNumber", args[1]);
                String query = QueryStringEncoder.encode(map);
                connection.setDoOutput(true);
                connection.setRequestMethod("GET");
                // Fixed-length streaming uses the byte length of the query, so the body written
                // matches the declared length.
                connection.setFixedLengthStreamingMode(query.getBytes().length);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter writer = new PrintWriter(connection.getOutputStream());
                writer.print(query);
                writer.close();
                int responseCode = connection.getResponseCode();
                Timber.d("HTTP status code " + responseCode);
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                    reader.close();
                    String response = builder.toString().trim();
                    Timber.d("Response before parsing " + response);
                    return response;
                }
                Timber.e("HTTP status code is not http ok!!!. status code : " + responseCode);
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public final void onPostExecute(Object result) {
            String response = (String) result;
            super.onPostExecute(response);
            try {
                Timber.d("SMS Rate: " + response);
                double rate = Double.parseDouble(response.split("<br/>")[0].trim());
                String rateStr = String.format(new Locale("en", "US"), "$%.2f/SMS", Double.valueOf(rate));
                Timber.d("SMS rateStr: " + rateStr);
                smsCostView.setText(rateStr);
            } catch (Exception e) {
            }
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Seven pages for the options pager. current tracks the primary page so sendMessage and
     * onBackPressed can clear a GalleryFragment's selection.
     */
    public final class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        public Fragment current;

        @Override
        public final void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (current != object) {
                current = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public final Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return MediaTabFragment.newInstance();
                case 1:
                    return new Fragment();
                case 2:
                    return new Fragment();
                case 3:
                    return new Fragment();
                case 4:
                    return new FileImportFragment();
                case 5:
                    return new Fragment();
                case 6:
                    return new Fragment();
                default:
                    return null;
            }
        }

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // Seven pages; with the offscreen limit of 6 set in onCreateView, all of them stay
            // alive.
            return 7;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Toolbar states. Normal is the default, a long press on a row switches to Action, and
     * onBackPressed and resetToolbar return to Normal.
     */
    public enum ToolBarType {
        Normal,
        Search,
        Action
    }
}
