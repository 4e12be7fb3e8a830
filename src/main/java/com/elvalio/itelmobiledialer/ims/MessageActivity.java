/*
 * Hosts the chat screen in R.id.container, choosing from intent extras between a one-to-one
 * MessageFragment, a MessageFragmentGroup (by group id, as a broadcast group, or built from a name
 * and selected numbers) or a NewMessageFragment. onCreate and onNewIntent run the same selection
 * and keep the result in currentFragment. The back, attachment, emoticon and media-picker
 * callbacks forward to it only when it is one of the two message fragment types. Both entry points
 * post a runnable to the main-thread handler that may start the AsyncLoader task, and a
 * local-broadcast receiver registered in onCreate and removed in onDestroy closes the screen on an
 * exit request.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import broadcast.LocalBroadcaster;
import picker.PickerListener;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;

import timber.log.Timber;

public class MessageActivity extends BaseActivity implements MessageFragmentHost, PickerListener {

    /**
     * Read from KEY_IS_BROADCAST_GROUP whenever a fragment is chosen; with a group id present it
     * selects the broadcast-group factory.
     */
    public boolean isBroadcast = false;
    /**
     * Created in onCreate; onNewIntent posts to it, which works because an activity instance
     * always runs onCreate before any onNewIntent.
     */
    public Handler handler;

    /**
     * The fragment last placed in R.id.container, or the one the FragmentManager restored; every
     * forwarding callback null-checks and type-checks it first.
     */
    public Fragment currentFragment;
    /**
     * Built indeterminate in onCreate and not shown by this class.
     */
    public ProgressDialog progressDialog;

    public static final int DEFAULT_FLAG = 0;

    // Closes this screen and forwards the exit request to the dialer GUI
    public BroadcastReceiver exitReceiver2 = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only the presence of the "exit" key matters; its value is ignored, and an intent
            // without extras does nothing.
            Bundle extras = intent.getExtras();
            if(extras != null){
                if(extras.containsKey("exit")){
                    // Relays the request under the dialer GUI action before finishing this
                    // activity.
                    Intent exitIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    exitIntent.putExtra("exit", "exit");
                    LocalBroadcaster.getInstance(MessageActivity.this).sendBroadcast(exitIntent);
                    MessageActivity.this.finish();
                }
            }
        }
    };

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the Google Drive file picker. Nothing starts it, and the Google Drive Android
        // API it fetched the file with has been shut down, so it only logs.
        if (requestCode == 10223) {
            Timber.d("GOOGLE_DRIVE_PICKER");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        // Any exception from a fragment's handler or from the default back behaviour is printed
        // and not rethrown, so the screen then stays open.
        try {
            // A false return from the fragment's onBackPressed consumes the press and the screen
            // stays. True, or any other fragment type, falls through to the default back
            // behaviour.
            if (currentFragment != null) {
                if (currentFragment instanceof MessageFragment) {
                    if (!((MessageFragment) currentFragment).onBackPressed()) {
                        return;
                    }
                } else if (currentFragment instanceof MessageFragmentGroup) {
                    if (!((MessageFragmentGroup) currentFragment).onBackPressed()) {
                        return;
                    }
                }
            }

            super.onBackPressed();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.activity_in, R.anim.activity_back_out);

        setContentView(R.layout.activity_message);

        Timber.i("MessageActivity onCreate");

        // The handler is bound to the main thread's looper, so CreateRunnable runs only after
        // onCreate returns, and only then spawns its background thread.
        handler = new Handler();
        handler.post(new CreateRunnable());

        final IntentFilter intentFilter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        // Exit requests arrive on the dashboard action; onDestroy removes this receiver.
        LocalBroadcaster.getInstance(this).registerReceiver(exitReceiver2, intentFilter);

        // Only a fresh start chooses a fragment; after a restore the FragmentManager has already
        // re-added the previous one, so it is looked up instead of created again.
        if (savedInstanceState == null) {

            String pno = getIntent().getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
            String groupId = getIntent().getStringExtra("group_id");
            String groupName = getIntent().getStringExtra("groupname");

            // WhichSMS only reaches the one-to-one MessageFragment; the group branches ignore it.
            boolean WhichSMS = getIntent().getBooleanExtra("KEY_SMS_SIGNAL", false);
            isBroadcast = getIntent().getBooleanExtra("KEY_IS_BROADCAST_GROUP", false);

            AppLog.log("ma "+ WhichSMS);

            ArrayList<String> list = getIntent().getStringArrayListExtra("selectednumbers");

            // First match wins. For example, extras with both a phone number and group_id skip
            // this branch and open the group, and a group name only counts when selectednumbers is
            // non-empty.
            if (pno != null && groupId == null) {
                currentFragment = MessageFragment.newInstance(pno, WhichSMS);
            } else if (groupId != null && isBroadcast) {
                currentFragment = MessageFragmentGroup.createForGroup(groupId, isBroadcast);
                AppLog.log("About broadcast message activity onCreate "+isBroadcast);

            } else if (groupId != null) {
                currentFragment = new MessageFragmentGroup();
                Bundle bundle = new Bundle();
                bundle.putString("GroupID", groupId);
                currentFragment.setArguments(bundle);

            } else if (groupName != null && list.size()>0) {
                currentFragment = MessageFragmentGroup.createWithNumbers(groupName, list);
            } else {
                currentFragment = new NewMessageFragment();
            }

            FragmentManager fm = getSupportFragmentManager();
            // replace removes whatever sits in R.id.container, so one chat fragment is shown at a
            // time.
            fm.beginTransaction().replace(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }

        // Any exception here is printed and ignored, so onCreate still reaches the progress dialog
        // setup.
        try {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);

    }

    @Override
    public final void onDestroy() {
        final LocalBroadcaster instance = LocalBroadcaster.getInstance(this);
        // Removed before super.onDestroy so exit broadcasts stop reaching an activity that is
        // being torn down.
        instance.unregisterReceiver(exitReceiver2);
        Timber.i("MessageActivity onDestroy");
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Timber.i("MessageActivity onNewIntent");

        // Posted before the active-call check, so the loader runnable runs even when the rest of
        // this method is skipped.
        handler.post(new NewIntentRunnable());

        // While a call is active the current fragment is kept, and isBroadcast keeps its earlier
        // value because it is only read below.
        if (CallFrameGUIActivity.isCallActive) {
            Timber.i("MessageActivity onNewIntent returning");
            return;
        }

        String pno = intent.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
        String groupID = intent.getStringExtra("group_id");
        String groupName = intent.getStringExtra("groupname");
        ArrayList<String> list = intent.getStringArrayListExtra("selectednumbers");
        boolean WhichSMS = intent.getBooleanExtra("KEY_SMS_SIGNAL", false);
        isBroadcast = intent.getBooleanExtra("KEY_IS_BROADCAST_GROUP", false);
        AppLog.log("About broadcast on new intent "+isBroadcast);
        // Same selection order and extra keys as onCreate.
        if (pno != null && groupID == null) {
            currentFragment = MessageFragment.newInstance(pno, WhichSMS);
        } else if (groupID != null && isBroadcast){
            currentFragment = MessageFragmentGroup.createForGroup(groupID, isBroadcast);
        }
        else if (groupID != null) {
            currentFragment = new MessageFragmentGroup();
            Bundle bundle = new Bundle();
            bundle.putString("GroupID", groupID);
            currentFragment.setArguments(bundle);
        } else if (groupName != null && list.size()>0) {
            currentFragment = MessageFragmentGroup.createWithNumbers(groupName, list);
        } else {
            currentFragment = new NewMessageFragment();
        }

        final FragmentManager fm = getSupportFragmentManager();
        // The new fragment replaces the one in R.id.container, so every new intent that gets this
        // far swaps the screen, even for the same conversation.
        fm.beginTransaction().replace(R.id.container, currentFragment).commit();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Timber.i("MessageActivity onResume");
    }

    @Override
    public final void onPause() {
        super.onPause();
        Timber.i("MessageActivity onPause");
    }

    @Override
    public final void onAttachmentPicked(int requestCode, String filePath) {
        // Attachments only go to the two chat fragment types; with NewMessageFragment or no
        // fragment the picked path is dropped.
        if (currentFragment == null || !(currentFragment instanceof MessageFragment || currentFragment instanceof MessageFragmentGroup)) {
            return;
        }

        if (currentFragment instanceof MessageFragment) {
            MessageFragment messageFragment = (MessageFragment) currentFragment;
            // The request code is passed on unchanged together with the path.
            messageFragment.onOptionSelected(requestCode, filePath);
        } else if (currentFragment instanceof MessageFragmentGroup) {
            MessageFragmentGroup fragmentGroup = (MessageFragmentGroup) currentFragment;
            fragmentGroup.onOptionSelected(requestCode, filePath);
        }
    }

    @Override
    public final void onEmoticonClicked(int unicodeEmoticon) {
        if (currentFragment == null || !(currentFragment instanceof MessageFragment || currentFragment instanceof  MessageFragmentGroup)) {
            return;
        }

        if (currentFragment instanceof MessageFragment) {
            MessageFragment messageFragment = (MessageFragment) currentFragment;
            // Character.toChars gives one char, or two for a code point above 0xFFFF (0x1F600
            // becomes a surrogate pair, length 2); append always adds it at the end of the text.
            messageFragment.messageInput.append(new String(Character.toChars(unicodeEmoticon)));

            EmojiconEditText emojiconEditText = messageFragment.messageInput;
            // Puts the cursor at the end, right after the emoticon just appended.
            emojiconEditText.setSelection(emojiconEditText.length());
        } else if (currentFragment instanceof  MessageFragmentGroup) {
            MessageFragmentGroup fragmentGroup = (MessageFragmentGroup) currentFragment;
            // Same handling as the one-to-one case, on the group fragment's input.
            fragmentGroup.messageInput.append(new String(Character.toChars(unicodeEmoticon)));

            EmojiconEditText emojiconEditText = fragmentGroup.messageInput;
            emojiconEditText.setSelection(emojiconEditText.length());
        }

    }

    @Override
    public final void onMediaPicked(int type, ArrayList<String> paths) {
        if (currentFragment == null || !(currentFragment instanceof MessageFragment || currentFragment instanceof MessageFragmentGroup)) {
            return;
        }

        if (currentFragment instanceof MessageFragment) {
            MessageFragment fragment = (MessageFragment) currentFragment;
            // Stores the caller's list itself, replacing any earlier pending files rather than
            // adding to them.
            fragment.pendingFiles = paths;
        } else {
            // The guard above leaves only MessageFragmentGroup here, so the cast cannot fail.
            MessageFragmentGroup fragmentGroup = (MessageFragmentGroup) currentFragment;
            fragmentGroup.pendingFiles = paths;
        }
    }
}
