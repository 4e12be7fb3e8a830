/*
 * Seeds the call log with two calls to one number and opens the call-log detail screen for that
 * number. The newer call points at a real file on disk, and the older call carries the
 * NO_AUDIO_FILE_FOUND marker. The rows are written straight into the log table through the app's
 * database handle, so user data is initialised first. The asserts then check how many rows the
 * list holds and which row shows the play button.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.prefs.UserPrefs;

/** The call-log detail lists the day's calls with a number and offers the recorded one for playing. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDetailActivityTest {

    @Test
    public void listsTheDaysCallsWithTheirRecording() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Credentials are stored before initUserData, and the writable database handle is used
        // only after that call.
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        File recording = new File(context.getFilesDir(), "call.wav");
        // Sixty-four zero bytes are enough for the file to exist. The file's path is written into
        // record_file_path of the newer call.
        Files.write(recording.toPath(), new byte[64]);
        long now = System.currentTimeMillis();
        // The first row is the call at now, lasting 65 seconds, with the file. The second row is a
        // call 1000 ms earlier, lasting 5 seconds, with no audio.
        DatabaseHandles.writableDatabase.execSQL("INSERT INTO log(number, type, date, duration, processed_number, record_file_path)"
                + " VALUES ('8801711000002', 0, " + now + ", 65, '8801711000002', '" + recording + "'),"
                + " ('8801711000002', 1, " + (now - 1000) + ", 5, '8801711000002', 'NO_AUDIO_FILE_FOUND')");

        CallLogDetailActivity activity = Robolectric.buildActivity(CallLogDetailActivity.class,
                new Intent(context, CallLogDetailActivity.class).putExtra("CONTACT_NAME", "Alice")
                        .putExtra("KEY_NUMBER", "8801711000002").putExtra("CALL_TIME", now)).setup().get();
        // Idling the main looper runs the work that setup posted, so the adapter is filled before
        // it is counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
        // Measuring and laying out in a 1000 by 2000 box creates the view holders. Without this,
        // findViewHolderForAdapterPosition returns null.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 1000, 2000);
        // The button is visible at position 1 and gone at position 0, so the call with the file
        // sits second. This assert therefore also pins the list order.
        assertEquals(View.VISIBLE, ((CallLogDetailActivity.CallLogAdapter.DetailViewHolder)
                activity.recyclerView.findViewHolderForAdapterPosition(1)).soundClipButton.getVisibility());
        assertEquals(View.GONE, ((CallLogDetailActivity.CallLogAdapter.DetailViewHolder)
                activity.recyclerView.findViewHolderForAdapterPosition(0)).soundClipButton.getVisibility());
    }
}
