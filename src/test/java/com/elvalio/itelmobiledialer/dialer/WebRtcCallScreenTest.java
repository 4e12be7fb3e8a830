/*
 * Checks that toggling video on CallFrameGUIActivityAppRTC shows the local view and sends the peer
 * a MESSAGE carrying the video status. The test registers 100 and 200 on a local SwitchServer,
 * creates DialerService and waits for the app's registration, then has party 200 register. It
 * opens the call screen for number 200 with call id rtc-1, clicks the video toggle and reads the
 * next MESSAGE that 200 receives.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.prefs.UserPrefs;
import stubs.SwitchServer;

/** The WebRTC call screen's video switch reaches the peer as an "rtcsignal" MESSAGE through the switch. */
@RunWith(RobolectricTestRunner.class)
public class WebRtcCallScreenTest {
    @Test
    public void videoToggleSendsStatusToPeer() throws Exception {
        try (SwitchServer server = new SwitchServer(0)) {
            server.addUser("100", "secret");
            server.addUser("200", "pw2");
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
            UserPrefs.setUsername("100");
            UserPrefs.setPassword("secret");
            // Reads the credentials stored just above, so it must come after them.
            com.elvalio.itelmobiledialer.util.BaseApplication.initUserData(app);
            ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
            // Polls up to 100 times at 50 ms, about 5 seconds, for the app's registration; it does
            // not fail on timeout, and the later asserts catch that case.
            for (int i = 0; i < 100 && !SIPProvider.registered; i++) Thread.sleep(50);
            SwitchServer.Party bob = new SwitchServer.Party(server, "200", "pw2");
            assertTrue(bob.register());

            CallFrameGUIActivityAppRTC screen = Robolectric.buildActivity(CallFrameGUIActivityAppRTC.class,
                    new Intent().putExtra("number", "200").putExtra("callId", "rtc-1")).setup().get();
            screen.videoToggleButton.performClick();
            // Idling runs the work the click posted, so the local video view's visibility is
            // current.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, screen.localVideoView.getVisibility());
            // await returns the received MESSAGE text, or null if none arrives; the assert below
            // fails on null.
            String status = bob.await("MESSAGE");
            assertNotNull(status);
            // The message must carry the VIDEO_STATUS type and this call's id, and end in "1" for
            // video turned on.
            assertTrue(status.contains("X-Msg-Type: VIDEO_STATUS") && status.contains("rtc-1") && status.endsWith("1"));
            service.destroy();
            bob.close();
        }
    }
}
