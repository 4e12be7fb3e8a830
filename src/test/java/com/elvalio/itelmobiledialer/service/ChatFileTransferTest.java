/*
 * Exercises chat file transfer of the running DialerService against an in-process SIP switch and
 * HTTP API server, both on ports the system picks. setUp points the app's preferences at both
 * servers, signs in user 100, creates the service, waits for its registration and then registers a
 * second party, 200, through whom each test sends and receives. The first test drives the HTTP
 * path through a "fileupload" broadcast and a MESSAGE that names the uploaded file. The other two
 * drive a file INVITE whose SDP names a UDP port, and pair the app with a FileReceiver or a
 * FileSendTask on that port. Success is judged by byte-for-byte file equality and by rows of the
 * messages table reaching the expected delivery status.
 */
package com.elvalio.itelmobiledialer.service;

import static testsupport.Await.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.filetransfer.FileInfo;
import app.filetransfer.FileReceiver;
import app.filetransfer.FileSendTask;
import app.filetransfer.SocketOpener;
import app.filetransfer.SocketStarter;
import app.prefs.UserPrefs;
import broadcast.LocalBroadcaster;
import messaging.MessageDatabase;
import messaging.MessageEntry;
import stubs.HttpApiServer;
import stubs.SwitchServer;

/** Chat files: over the HTTP file server (the "fileupload" command) and over the UDP transfer of a file INVITE. */
@RunWith(RobolectricTestRunner.class)
public class ChatFileTransferTest {
    private SwitchServer server;
    private HttpApiServer http;
    /**
     * The second registered party; its received list and await calls show what the service sent to
     * 200, and its message and invite calls drive the service from the other side.
     */
    private SwitchServer.Party bob;
    private ServiceController<DialerService> controller;
    private MessageDatabase db;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, which server.port() reads back for the
        // preferences below.
        server = new SwitchServer(0);
        server.addUser("100", "secret");
        server.addUser("200", "pw2");
        http = new HttpApiServer(0);
        http.passwords.put("100", "secret");
        // commit rather than apply, so the values are written synchronously before the service is
        // created and reads them.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("switch_ip", "127.0.0.1")
                .putString("switch_port", String.valueOf(server.port())).putString("base_url", http.baseUrl()).commit();
        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(app);
        db = MessageDatabase.getInstance(app);
        // The service is only created here; the wait polls until the static registered flag is set
        // and the switch holds a binding for 100, so no test sends before registration.
        controller = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered && server.bindings.containsKey("100"));
        bob = new SwitchServer.Party(server, "200", "pw2");
        assertTrue(bob.register());
    }

    @After
    public void tearDown() {
        // The service is destroyed first, then the party and the servers it talks to.
        controller.destroy();
        bob.close();
        server.close();
        http.close();
    }

    /**
     * Seeding Random with the size makes the content repeatable per size, so two calls with the
     * same size write the same bytes; a file of the same name in the cache directory is
     * overwritten.
     */
    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Stores an outgoing file message to 200 under callId with delivery status -1, the content
     * wrapping the path in the sendFILESender marker; later waits find this row by its callerid.
     */
    private MessageEntry ownRow(String callId, File f) {
        MessageEntry e = new MessageEntry();
        e.number = "200";
        e.groupId = "";
        e.callerId = callId;
        e.filePath = f.getPath();
        e.content = "senderSendFILESender:{{{" + f.getPath() + "}}}";
        e.time = System.currentTimeMillis();
        e.deliveryStatus = -1;
        db.createMessageLog(e);
        return e;
    }

    /**
     * The where clause is raw SQL built by the caller, so values are quoted inline.
     */
    private long count(String where) {
        return DatabaseUtils.queryNumEntries(db.readDb, "messages", where);
    }

    @Test
    public void fileGoesUpWithItsCaptionAndTheOtherPartysFileComesDown() throws Exception {
        // 3000 random bytes; the fileupload array is positional, and the test relies on its fifth
        // element, Hi, coming back as the caption after ':::::' in the MESSAGE body.
        File photo = file("photo.jpg", 3000);
        ownRow("up1", photo);
        LocalBroadcaster.getInstance(app).sendBroadcast(new Intent(DialerService.GUI_ACTION)
                .putExtra("fileupload", new String[]{"200", "", photo.getPath(), "up1", "Hi", "0"}));
        // Polls until some MESSAGE has reached bob, then await takes it.
        waitFor(() -> bob.received.stream().anyMatch(r -> r.startsWith("MESSAGE")));
        String message = bob.await("MESSAGE");
        // The group captures the uploaded file name ending in .jpg; the HTTP server keeps the
        // bytes under that same name, as the next assertion checks.
        Matcher m = Pattern.compile("sendFILE:\\{\\{\\{(.+\\.jpg):::::Hi}}}").matcher(String.valueOf(message));
        assertTrue(message, m.find());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), http.files.get(m.group(1)));
        // The sender's row, found by call id up1, must reach delivery status 100 exactly once.
        waitFor(() -> count("callerid = 'up1' AND deliverystatus = 100") == 1);

        // Bob sends the same name back without a caption; the service must store an incoming row
        // of messagetype 1 with status 200 and a .jpg path.
        bob.message("100", "sendFILE:{{{" + m.group(1) + "}}}");
        waitFor(() -> count("messagetype = 1 AND deliverystatus = 200 AND filepath LIKE '%.jpg'") == 1);
        // The downloaded copy is looked up under that name in the received directory and must
        // match the original bytes.
        File received = new File(com.elvalio.itelmobiledialer.profile.FileTransferTask.getReceivedDirectory(), m.group(1));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(received.toPath()));
    }

    @Test
    public void fileInviteCarriesTheFileOverUdpToTheOtherParty() throws Exception {
        // 70 * 1024 + 5 = 71685 bytes, not a multiple of 1024, so the data does not end on a whole
        // kilobyte.
        File clip = file("clip.bin", 70 * 1024 + 5);
        SIPProvider provider = controller.get().sipProvider;
        MessageEntry row = ownRow("f1", clip);
        // notify throws IllegalMonitorStateException unless the caller holds the queue's monitor,
        // so the add and the wake-up of a thread waiting on fileSendQueue both run inside this
        // block.
        synchronized (provider.fileSendQueue) {
            provider.fileSendQueue.fileQueue.add(row);
            provider.fileSendQueue.notify();
        }
        String invite = bob.answer();
        assertNotNull(invite);
        // The m=message line of the INVITE's SDP gives the UDP port the receiver must target.
        Matcher relay = Pattern.compile("m=message (\\d+)").matcher(invite);
        assertTrue(invite, relay.find());
        // The latch lets the test wait up to 20 seconds for the success callback; a failure
        // callback does nothing and shows up as that timeout.
        CountDownLatch arrived = new CountDownLatch(1);
        // FileInfo is parsed from the INVITE text; local port 0 lets the system choose the
        // receiver's port.
        FileReceiver receiver = new FileReceiver(new FileInfo(new ByteArray(invite)), 0,
                new InetSocketAddress("127.0.0.1", Integer.parseInt(relay.group(1))), new FileReceiver.ReceiverCallback() {
                    public void onFileReceived() { arrived.countDown(); }

                    public void onFileTransferFailed() { }
                });
        // Runs the starter directly on the test thread rather than on a new thread.
        new SocketStarter(receiver).run();
        assertTrue(arrived.await(20, TimeUnit.SECONDS));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(receiver.getFilePath()).toPath()));
        // After Bob ends the dialog with a BYE, the sender's row f1 must reach status 200.
        bob.inDialog("BYE");
        waitFor(() -> count("callerid = 'f1' AND deliverystatus = 200") == 1);
    }

    @Test
    public void fileInviteFromTheOtherPartyBringsTheFileOverUdp() throws Exception {
        // 50 * 1024 + 9 = 51209 bytes.
        File song = file("song.mp3", 50 * 1024 + 9);
        // Name, MIME type, size and MD5 hash come from the file itself and fill the
        // a=file-selector line of the offer.
        FileInfo info = new FileInfo(song.getPath());
        bob.invite("100", "v=0\r\nc=IN IP4 127.0.0.1\r\nm=message 9 udp file\r\na=file-selector:name:\"" + info.name + "\" type:"
                + info.mimeType + " size:" + info.size + " hash:md5:" + info.hashKey + "\r\na=chunk-size:1024\r\n");
        // The test takes the app's listening port from this 200 OK, not from the port in its own
        // offer.
        String ok = bob.await("SIP/2.0 200");
        Matcher relay = Pattern.compile("m=message (\\d+)").matcher(String.valueOf(ok));
        assertTrue(ok, relay.find());
        // ACK completes the INVITE exchange before any data is sent.
        bob.inDialog("ACK");
        // The sender pushes the file to the port from the answer; the trailing lambda is its
        // callback and does nothing here.
        FileSendTask sender = new FileSendTask(song.getPath(), 0,
                new InetSocketAddress("127.0.0.1", Integer.parseInt(relay.group(1))), () -> { });
        new SocketOpener(sender).run();
        // After the transfer the app hangs up with a BYE, then must store an incoming row whose
        // path ends in song.mp3.
        assertNotNull(bob.await("BYE"));
        waitFor(() -> count("messagetype = 1 AND deliverystatus = 200 AND filepath LIKE '%song.mp3'") == 1);
        File received = new File(com.elvalio.itelmobiledialer.profile.FileTransferTask.getReceivedDirectory(), "song.mp3");
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(received.toPath()));
    }
}
