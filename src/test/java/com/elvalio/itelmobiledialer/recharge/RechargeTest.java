/*
 * Covers recharge flows against a local HTTP stub. A voucher submission gets an invalid-voucher
 * dialog. A history list is built from two stored records and shown newest first. The low-balance
 * dialog's top-up leads through the dashboard to the balance screen. setUp starts the stub, points
 * DialerService's static base URL at it and registers the credentials it accepts.
 */
package com.elvalio.itelmobiledialer.recharge;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialogues.CallFinishedDialogLowBalance;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.prefs.UserPrefs;
import stubs.HttpApiServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private HttpApiServer server;

    @Before
    public void setUp() throws Exception {
        server = new HttpApiServer(0);
        server.passwords.put("100", "secret");
        DialerService.baseUrl = server.baseUrl();
        UserPrefs.putString("username", "100");
        UserPrefs.setPassword("secret");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void voucherRechargeIsAnsweredUnpaid() throws Exception {
        VoucherActivity activity = Robolectric.buildActivity(VoucherActivity.class).setup().get();
        // The hidden number is the value sent as cardNo, which the request-log check at the end
        // confirms.
        activity.serialNumberInput.setText("S-1");
        activity.hiddenNumberInput.setText("1234");
        activity.confirmLayout.performClick();
        // The answer comes over the network, so the test waits until an appcompat AlertDialog is
        // the latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The voucher number is invalid. Please check the number and try again",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(server.requests.toString().contains("cardNo=1234"));
    }

    @Test
    public void historyListsTheRecordedRecharges() throws Exception {
        // Each record is comma-separated, starting with timestamp, description and amount. They
        // are stored oldest first.
        server.recharges.put("100", new ArrayList<>(Arrays.asList(
                "01-12-2026 10:00:00,Voucher S-1,5,t1,Card", "02-12-2026 09:30:00,Voucher S-2,10,t2,Card")));
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_report);
        // The second record is expected at position 0, so the screen orders newest first. Waiting
        // on both count and order avoids reading a half-loaded list.
        waitFor(() -> list.getAdapter().getCount() == 2 && "02-12-2026 09:30:00".equals(activity.records.get(0).timestamp));
        TextView description = list.getAdapter().getView(0, null, list).findViewById(R.id.description);
        // Description and amount are joined by a colon and three spaces.
        assertEquals("Voucher S-2:   10", description.getText().toString());
    }

    /** The low-balance dialog's top-up opens the dashboard with show_topup, and the dashboard the recharge screen. */
    @Test
    public void topUpFromTheLowBalanceDialogOpensTheRechargeScreen() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        BaseApplication.initUserData(app);
        // Registering this instance as the bind result makes activities that bind to DialerService
        // receive it.
        DialerService service = Robolectric.buildService(DialerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                service.onBind(new Intent(app, DialerService.class)));
        CallFinishedDialogLowBalance dialog = Robolectric.buildActivity(CallFinishedDialogLowBalance.class,
                new Intent().putExtra("number", "200")).setup().get();
        // buttonCallBack is the control that starts the dashboard for the top-up.
        dialog.findViewById(R.id.buttonCallBack).performClick();
        Intent dashboard = shadowOf(dialog).getNextStartedActivity();
        // Building the dashboard from that exact intent lets it act on its extras and start
        // BalanceSettingActivity.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        assertEquals(BalanceSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The service was only created through the controller, so onDestroy is called by hand
        // here.
        service.onDestroy();
    }
}
