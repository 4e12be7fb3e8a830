/*
 * Exercises the chat info screen through four independent tests, each of which stores credentials
 * and calls initUserData before building any activity. The first test seeds a contact, signs in on
 * a local SwitchServer and stores three delivered messages. It checks the name, number, media
 * count, status image, block label, and the paid-call broadcast from the out-call button. The
 * second test picks a tone and a vibration in the notification settings and then feeds pushes to
 * the Firebase messaging service to inspect the resulting channel, before and after muting. The
 * third test opens the media list from received files, and the fourth test checks that a picked
 * background applies to one chat number only.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.UserPrefs;
import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.account.ChatBackgroundSelectionActivity;
import com.elvalio.itelmobiledialer.ims.MediaDetails.MediaDetailsActivity;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.firebase.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.util.ChatLogManager;
import com.google.firebase.messaging.RemoteMessage;

import messaging.MessageDatabase;
import messaging.MessageEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.SwitchServer;
import testsupport.AppUsers;
import testsupport.Mute;

/**
 * Chat info shows the contact's stored presence and media count; its custom tone and vibration sound in the contact's message notification;
 * the media count opens the chat's media; a background picked here is drawn behind that chat only.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoDetailsActivityTest {
    /**
     * Only the first test sets these fields, so tearDown checks each one for null.
     */
    private SwitchServer server;
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    @Test
    public void showsStoredValues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        MessageDatabase db = MessageDatabase.getInstance(app);
        String number = "8801711000001";
        // The stored number has a leading + while processed_number is the bare number used in the
        // intent.
        db.writeDb.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number) VALUES (?,?,?,?,?)",
                new Object[]{"+" + number, "Alice", "k", "1", number});
        server = new SwitchServer(0);
        service = AppUsers.signIn(server, number);
        // Two of the three contents are sendFILE messages, which is why the media count below
        // reads 2.
        String[] contents = {"sendFILE:{{{a.jpg}}}", "sendFILE:{{{b.mp4}}}", "just text"};
        for (int i = 0; i < contents.length; i++) {
            MessageEntry m = new MessageEntry();
            m.number = number;
            m.content = contents[i];
            // Each message gets a distinct callerId: c0, c1 and c2.
            m.callerId = "c" + i;
            m.deliveryStatus = 200;
            db.createMessageLog(m);
        }

        Intent intent = new Intent(app, ChatInfoDetailsActivity.class).putExtra("KEY_NUMBER", number).putExtra("username", "Alice");
        ChatInfoDetailsActivity activity = Robolectric.buildActivity(ChatInfoDetailsActivity.class, intent).setup().get();

        assertEquals("Alice", ((TextView) activity.findViewById(R.id.profileName)).getText().toString());
        assertEquals(number, ((TextView) activity.findViewById(R.id.phoneNumber)).getText().toString());
        assertEquals("2", activity.mediaSizeText.getText().toString());
        assertEquals(View.VISIBLE, activity.statusImage.getVisibility());
        assertEquals(app.getString(R.string.block_this_contact), activity.blockLabel.getText().toString());

        // the out-call button beside the number starts a paid call to it
        List<Intent> sent = new ArrayList<>();
        // Collects every intent on the dialer GUI action, registered on the same
        // LocalBroadcastManager the button posts through.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent call) {
                sent.add(call);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        activity.findViewById(R.id.outCall).performClick();
        // Idling delivers the local broadcast before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(number, sent.get(0).getStringExtra("startpaidcall"));
    }

    /** The tone and vibration picked on chat info's notification settings sound in the contact's message notification; muted, it is silent. */
    @Test
    public void customToneAndVibrationSoundInTheContactsMessageNotification() {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("8801711000000");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        // the device's tones, as the media player finds them
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // Each tone is registered with ShadowMediaPlayer as 1000 ms of media with no preparation
        // delay, so a player built on any of these URIs can be prepared.
        for (Uri tone : new Uri[]{Settings.System.DEFAULT_NOTIFICATION_URI, Settings.System.DEFAULT_RINGTONE_URI, picked}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Intent intent = new Intent(app, ChatInfoDetailsActivity.class).putExtra("KEY_NUMBER", "8801711000001").putExtra("username", "Alice");
        ChatInfoDetailsActivity info = Robolectric.buildActivity(ChatInfoDetailsActivity.class, intent).setup().get();
        // Tapping the custom label starts the notification settings screen, which is built next
        // from the recorded intent.
        info.findViewById(R.id.customLabel).performClick();

        BuddyNotificationsSettingsActivity settings = Robolectric.buildActivity(BuddyNotificationsSettingsActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // Request code 18 and the picked URI are delivered by calling onActivityResult directly.
        settings.onActivityResult(18, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));

        // The tone is stored under the number followed by NOTIFICATION_TONE_URI.
        assertEquals(picked.toString(), AccountPreferences.getString("8801711000001NOTIFICATION_TONE_URI", ""));
        ((View) settings.vibrateChatText.getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The service is created by Robolectric, and messages are handed to onMessageReceived
        // directly.
        ReveFirebaseMessagingService push = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        // Each push carries its own CallID: tone-1 here and tone-2 below.
        push.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                .setData(Map.of("type", "4", "number", "8801711000001", "message", "hi", "CallID", "tone-1")).build());
        // The posted notification is read back by id 10005, and its channel is the one whose
        // settings are checked.
        NotificationChannel channel = notifications.getNotificationChannel(shadowOf(notifications).getNotification(10005).getChannelId());
        assertEquals(picked, channel.getSound());
        assertArrayEquals(ChatLogManager.VIBRATION_PATTERNS[2], channel.getVibrationPattern());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // Mutes the number through the contact-details path before the second push arrives.
        Mute.fromContactDetails("8801711000001");
        push.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                .setData(Map.of("type", "4", "number", "8801711000001", "message", "again", "CallID", "tone-2")).build());
        // The second push posts under the same id 10005. The content text "again" confirms this is
        // the newer notification.
        Notification silent = shadowOf(notifications).getNotification(10005);
        assertEquals("again", shadowOf(silent).getContentText().toString());
        channel = notifications.getNotificationChannel(silent.getChannelId());
        // When muted, a message still posts, but its channel has no sound, no vibration and an
        // importance below high.
        assertTrue(channel.getSound() == null && !channel.shouldVibrate() && channel.getImportance() < NotificationManager.IMPORTANCE_HIGH);
    }

    @Test
    public void mediaCountListsTheChatsPicturesAndOpensOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("8801711000000");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        String number = "8801711000001";
        // two pictures received in the chat, stored as the app stores a downloaded file
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // Files are written under FileTransferTask.getReceivedDirectory, and their absolute
            // paths are stored in filePath with type 1 and status 200.
            File file = new File(FileTransferTask.getReceivedDirectory(), name);
            Files.write(file.toPath(), new byte[]{1});
            MessageEntry m = new MessageEntry();
            m.number = number;
            m.content = "sendFILE:{{{" + name + "}}}";
            m.callerId = name;
            m.type = 1;
            m.deliveryStatus = 200;
            m.filePath = file.getAbsolutePath();
            MessageDatabase.getInstance(app).createMessageLog(m);
        }
        Intent intent = new Intent(app, ChatInfoDetailsActivity.class).putExtra("KEY_NUMBER", number).putExtra("username", "Alice");
        ChatInfoDetailsActivity info = Robolectric.buildActivity(ChatInfoDetailsActivity.class, intent).setup().get();
        // Tapping the media count starts MediaDetailsActivity, which is built from the recorded
        // intent.
        info.findViewById(R.id.mediaCount).performClick();

        MediaDetailsActivity media = Robolectric.buildActivity(MediaDetailsActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        assertEquals("Alice", media.getTitle().toString());
        // getChildCount relies on setup having laid the list out. Child 1 being b.jpg shows that
        // the order follows the order of insertion.
        assertEquals(2, media.mediaList.getChildCount());
        assertEquals("b.jpg", ((TextView) media.mediaList.getChildAt(1).findViewById(R.id.tvMediaName)).getText().toString());
        // Clicking row 0 must start a viewer whose FILE_PATH extra is a.jpg's absolute path.
        media.mediaList.performItemClick(null, 0, 0);
        assertEquals(new File(FileTransferTask.getReceivedDirectory(), "a.jpg").getAbsolutePath(),
                shadowOf(media).getNextStartedActivity().getStringExtra("FILE_PATH"));
    }

    @Test
    public void pickedBackgroundIsDrawnBehindThatChatOnly() {
        Application app = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("8801711000000");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        // The chat for number 200 is opened first, so the change it must show is applied to an
        // open fragment.
        MessageFragment chat = (MessageFragment) Robolectric.buildActivity(MessageActivity.class, new Intent()
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "200")).setup().get().currentFragment;
        ChatInfoDetailsActivity info = Robolectric.buildActivity(ChatInfoDetailsActivity.class,
                new Intent(app, ChatInfoDetailsActivity.class).putExtra("KEY_NUMBER", "200")).setup().get();
        // Tapping the background layout starts the background picker, which is built from the
        // recorded intent.
        info.findViewById(R.id.backgroundImageLayout).performClick();

        ChatBackgroundSelectionActivity picker = Robolectric.buildActivity(ChatBackgroundSelectionActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        // Picking list item 1 must make the open chat draw bg_two.
        picker.backgroundList.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // getCreatedFromResId compares the drawable's resource id rather than its pixels.
        assertEquals(R.drawable.bg_two, shadowOf(chat.backgroundView.getDrawable()).getCreatedFromResId());

        // A chat for number 300, opened after the pick, still draws bg_one, so the choice applies
        // only to number 200.
        MessageFragment other = (MessageFragment) Robolectric.buildActivity(MessageActivity.class, new Intent()
                .putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", "300")).setup().get().currentFragment;
        assertEquals(R.drawable.bg_one, shadowOf(other.backgroundView.getDrawable()).getCreatedFromResId());
    }
}
