package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.prefs.UserPrefs;

/** J9: the dashboard opens with its chats, contacts and calls tabs on one pager. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void opensWithThreeTabs() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("switch_ip", "127.0.0.1").putString("switch_port", "9").commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        service = Robolectric.buildService(DialerService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DialerService.class), service.get().onBind(new Intent(context, DialerService.class)));

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, activity.mTabLayout.getTabCount());
        assertEquals(3, activity.mViewPager.getAdapter().getCount());
        assertEquals(context.getString(R.string.contacts),
                ((TextView) activity.contactsTab.getCustomView().findViewById(R.id.tvTabLabel)).getText().toString());
        activity.mViewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.mTabLayout.getSelectedTabPosition());
    }
}
