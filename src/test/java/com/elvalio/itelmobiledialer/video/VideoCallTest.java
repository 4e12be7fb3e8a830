/*
 * Places a video call from user 100 to party 200 through a local switch server and checks the
 * H.264 path in both directions. The service registers 100, a GUI_ACTION broadcast asks for the
 * call, and the VideoCallFrameActivity that this starts is built while party 200 answers with a
 * video media line. One encoded frame must leave as RTP packets and come back, since the switch
 * echoes it, as one rebuilt frame in the player's queue. Ending the call must send a BYE.
 */
package com.elvalio.itelmobiledialer.video;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import stubs.SwitchServer;

/** A video call opens its screen and sends and receives H.264 with the switch's second party (who echoes it). */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    @Test
    public void videoCallSendsAndReceivesH264() throws Exception {
        try (SwitchServer server = new SwitchServer(0)) {
            server.addUser("100", "secret");
            server.addUser("200", "pw2");
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
            // The switch host and port go into the MobileDialer preferences, and the credentials
            // into UserPrefs, before initUserData runs and the service is created.
            app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(server.port())).commit();
            UserPrefs.setUsername("100");
            UserPrefs.setPassword("secret");
            com.elvalio.itelmobiledialer.util.BaseApplication.initUserData(app);
            ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
            // Registration runs on the app's own threads, so the wait needs both the app's
            // SIPProvider flag and the server's binding for 100.
            waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
            SwitchServer.Party bob = new SwitchServer.Party(server, "200", "pw2");
            assertTrue(bob.register());

            LocalBroadcaster.getInstance(app).sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra("startvideocall", "200"));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(VideoCallFrameActivity.class.getName(), started.getComponent().getClassName());
            VideoCallFrameActivity screen = Robolectric.buildActivity(VideoCallFrameActivity.class, started).setup().get();
            assertTrue(bob.answer().contains("m=video "));
            waitFor(() -> screen.receiver != null && screen.session.encoding);
            assertEquals("Video call", screen.statusText.getText().toString());

            screen.session.encoder.encodeFrame(new byte[2500]); // an IDR: SPS, PPS, then three FU-A pieces
            // p[1] & 0x7f is the RTP payload type, taken from the second header byte with the
            // marker bit masked off. Five packets of type 99 match the SPS, the PPS and the three
            // FU-A pieces.
            waitFor(() -> bob.rtpReceived.stream().filter(p -> (p[1] & 0x7f) == 99).count() == 5);
            byte[] sps = bob.rtpReceived.stream().filter(p -> (p[1] & 0x7f) == 99).findFirst().get();
            // Byte 12 is the first byte after the 12-byte fixed RTP header, so it is the NAL
            // header, and 0x67 marks an SPS.
            assertEquals(0x67, sps[12] & 0xff);
            waitFor(() -> !screen.videoPlayer.frames.isEmpty());
            VideoFrame frame = screen.videoPlayer.frames.poll();
            assertTrue(VideoPlayer.isPlaying);
            assertEquals(4 + 8 + 4 + 4 + 4 + 2501, frame.data.length); // SPS, PPS, the rebuilt IDR, each after a start code
            // The last 2501 bytes are the rebuilt IDR: a one-byte NAL header, 0x65 for an IDR
            // slice, followed by the 2500 payload bytes.
            assertEquals(0x65, frame.data[frame.data.length - 2501] & 0xff);

            screen.findViewById(com.babilonm.app.R.id.btnEndCall).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(bob.await("BYE"));
            waitFor(screen::isFinishing);
            service.destroy();
            bob.close();
        }
    }
}
