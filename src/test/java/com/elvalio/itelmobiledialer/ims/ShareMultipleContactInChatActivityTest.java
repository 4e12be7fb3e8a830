/*
 * Drives the contact-share screen end to end under Robolectric. It logs a user in, seeds one
 * contact row and listens on the local broadcaster for file-upload intents. It then clicks the
 * first list row, taps the action button and checks both the uploaded vCard and the stored
 * message. The receiver fills a list that the assertions read, so the main looper must be idled
 * before the checks run.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;

/** Picked contacts go into the chat as vCard files, uploaded like any file message. */
@RunWith(RobolectricTestRunner.class)
public class ShareMultipleContactInChatActivityTest {

    @Test
    public void sharesAPickedContactAsVCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        // This row is what the picker list shows at position 0; without it the item click further
        // down would have nothing to select.
        DatabaseHandles.writableDatabase.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number)"
                + " VALUES ('+8801711000002', 'Alice', 'k1', '1', '8801711000002')");
        List<String[]> uploads = new ArrayList<>();
        LocalBroadcaster.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only intents that carry a fileupload string array are kept. Element 0 is read as
                // the recipient and element 2 as the vCard file path.
                if (intent.hasExtra("fileupload")) uploads.add(intent.getStringArrayExtra("fileupload"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // KEY_PHONE_NUMBER sets the chat partner, and the same number must come back as the upload
        // target and as the number of the messages row.
        Intent start = new Intent(context, ShareMultipleContactInChatActivity.class).putExtra("KEY_PHONE_NUMBER", "8801711000005");
        ShareMultipleContactInChatActivity activity =
                Robolectric.buildActivity(ShareMultipleContactInChatActivity.class, start).setup().get();
        // Idling lets the contact list load before its first row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.fragment.app.ListFragment) activity.contactFragment).getListView().performItemClick(null, 0, 0);
        activity.fab.performClick();
        // The second idle delivers the upload broadcast queued by the button tap.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("8801711000005", uploads.get(0)[0]);
        File vcard = new File(uploads.get(0)[2]);
        assertTrue(new String(Files.readAllBytes(vcard.toPath())).contains("FN:Alice"));
        // Exactly one message row for the recipient shows that the share is stored once as a chat
        // message.
        assertEquals(1, DatabaseHandles.readableDatabase.rawQuery("SELECT * FROM messages WHERE number = '8801711000005'", null).getCount());
    }
}
