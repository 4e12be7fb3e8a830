package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.Prefs;
import app.prefs.UserPrefs;

/** J11: an app user's details show the number, and mute stores its deadline. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {

    @Test
    public void showsNumberAndMutes() {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        String number = "8801711000002";

        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class,
                new Intent(context, ContactDetailsActivity.class).putExtra("KEY_NUMBER", number)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(number, activity.nameView.getText().toString());
        assertEquals(context.getString(R.string.block_this_contact), activity.blockView.getText().toString());

        activity.muteSwitch.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView durations = findList(dialog.getWindow().getDecorView());
        durations.performItemClick(null, 0, 0);
        long deadline = Prefs.getLong(number + "RING_MUTE_STATUS");
        assertTrue(deadline > System.currentTimeMillis() + 7 * 3600000L);
        assertEquals(deadline, Prefs.getLong(number + "NOTIFICATION_MUTE_STATUS"));
        assertFalse(dialog.isShowing());
        assertFalse(activity.muteSwitch.isChecked());
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }
}
