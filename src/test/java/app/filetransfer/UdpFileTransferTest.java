/*
 * Sends a file over real UDP sockets on the loopback address within one JVM, with Robolectric
 * supplying the Context. The receiver's socket starts first so the sender can target its port, and
 * the sender's port is then written into the receiver. The test waits for onFileReceived and
 * compares the received bytes.
 */
package app.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elvalio.itelmobiledialer.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A file goes from a FileSendTask to a FileReceiver over UDP on this machine and arrives intact. */
@RunWith(RobolectricTestRunner.class)
public class UdpFileTransferTest {

    @Test
    public void fileArrivesWithTheSameBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Code in the transfer classes reaches the Context through AppConfig, so it has to be set
        // first.
        AppConfig.getInstance().context = context;
        // 300 KiB plus 123 bytes, so the size is not a whole number of kilobytes.
        byte[] bytes = new byte[300 * 1024 + 123];
        // The fixed seed 7 gives the same content on every run.
        new Random(7).nextBytes(bytes);
        File source = new File(context.getCacheDir(), "clip.bin");
        Files.write(source.toPath(), bytes);

        CountDownLatch received = new CountDownLatch(1);
        // Port 9 is only an initial remote address; it is replaced below once the sender's port is
        // known.
        FileReceiver receiver = new FileReceiver(new FileInfo(source.getPath()), 0,
                new InetSocketAddress("127.0.0.1", 9), new FileReceiver.ReceiverCallback() {
                    public void onFileReceived() { received.countDown(); }

                    public void onFileTransferFailed() { }
                });
        // Called through run on this thread, so the receiver's socket exists before its port is
        // read on the next line.
        new SocketStarter(receiver).run();
        FileSendTask sender = new FileSendTask(source.getPath(), 0,
                new InetSocketAddress("127.0.0.1", receiver.socket.getLocalPort()), () -> { });
        new SocketOpener(sender).run();
        // the peers' addresses come from SIP in the app; here each is told the other's port
        receiver.remoteAddress = new InetSocketAddress("127.0.0.1", sender.socket.getLocalPort());

        // onFileTransferFailed does nothing, so a failed transfer shows up as this 20 second wait
        // expiring.
        assertTrue(received.await(20, TimeUnit.SECONDS));
        assertArrayEquals(bytes, Files.readAllBytes(new File(receiver.getFilePath()).toPath()));
    }
}
