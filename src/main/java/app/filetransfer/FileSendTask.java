/*
 * Sends one file over UDP using two threads that share state. SendWorker reads 1024-byte chunks
 * and, on each pass, sends every chunk of the current segment that is not yet acknowledged.
 * ReceiveWorker marks chunks from type 2 packets and records confirmed segments from type 5
 * packets. The sender repeats passes over a segment until its confirmation arrives, waiting up to
 * 200 ms between passes on the task's monitor, which the receiver notifies. Failure goes to
 * SendListener only while the transfer is active and not complete.
 */
package app.filetransfer;

import com.google.android.gms.measurement.internal.FileTransferPacketEncoder;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import timber.log.Timber;

/**
 * Sends a file to a FileReceiver over UDP: 1 KiB DATA chunks in segments of 32768 chunks. The
 * receiver's ACK_DATA packets name the chunks it got; what they do not name is sent again until
 * the receiver confirms the segment, and each confirmation is answered with ACK_CONFIRMATION.
 * SocketOpener binds the socket and starts both workers.
 */
public final class FileSendTask extends UdpTransfer {
    /**
     * A chunk's sequence id is segment * SEGMENT + index, so id 40000 is chunk 7232 of segment 1.
     */
    private static final int SEGMENT = 32768;
    /**
     * This many socket timeouts in a row make the receiver fail. Any received packet resets the
     * count.
     */
    private static final int TIMEOUTS = 30;

    public Thread thread;
    public final SendListener listener;
    /** Chunks of the current segment that the receiver has acknowledged. */
    private volatile boolean[] acked;
    /**
     * -1 means no segment is confirmed yet. The receiver only raises it, and the sender leaves a
     * segment once it reaches that segment.
     */
    private volatile int confirmedSegment = -1;
    private volatile boolean complete = false;

    public interface SendListener {
        void onFileSendingFailed();
    }

    public FileSendTask(String path, int port, InetSocketAddress addr, SendListener listener) {
        this.listener = listener;
        file = new File(path);
        fileName = file.getName();
        remoteAddress = addr;
        // Holds the chunk count of each segment, and its length is the number of segments.
        chunkSizes = splitIntoSegments(file.length());
        Timber.d("FileSendTask port " + port + " dest address " + addr);
    }

    /**
     * Clearing active makes both worker loops end, and the complete check stops a failure report
     * after the last confirmation.
     */
    private void fail() {
        if (active && !complete) {
            active = false;
            listener.onFileSendingFailed();
        }
    }

    public final class SendWorker implements Runnable {
        @Override
        public void run() {
            byte[] buf = new byte[1024];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                for (int segment = 0; segment < chunkSizes.length && active; segment++) {
                    currentSegment = segment;
                    boolean[] got = new boolean[chunkSizes[segment]];
                    acked = got;
                    while (active && confirmedSegment < segment) {
                        for (int i = 0; i < got.length && active && confirmedSegment < segment; i++) {
                            if (got[i]) continue;
                            int seqId = segment * SEGMENT + i;
                            // The offset is computed in long, so ids of 2^21 and above do not
                            // overflow int.
                            in.seek((long) seqId * 1024);
                            // A read at end of file returns -1, which becomes an empty chunk. The
                            // last chunk may be shorter than 1024 bytes.
                            int n = Math.max(in.read(buf), 0);
                            byte[] packet = FileTransferPacketEncoder.data(seqId, buf, n);
                            sendPacket(new DatagramPacket(packet, packet.length, remoteAddress));
                        }
                        // The condition is checked again under the monitor, so a confirmation that
                        // came during the pass skips the wait, and notifyAll ends a wait early.
                        synchronized (FileSendTask.this) {
                            if (confirmedSegment < segment) FileSendTask.this.wait(200);
                        }
                    }
                }
            } catch (InterruptedException e) {
                Timber.d("FileSendTask send worker interrupted");
            } catch (Exception e) {
                Timber.e(e, "FileSendTask send worker");
                fail();
            }
        }
    }

    public final class ReceiveWorker implements Runnable {
        public final InetSocketAddress peer;

        public ReceiveWorker(InetSocketAddress peer) {
            this.peer = peer;
        }

        @Override
        public void run() {
            byte[] buf = new byte[1400];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            int timeouts = 0;
            try {
                while (active && !complete) {
                    try {
                        // receive shrinks the packet length to the last datagram's size, so the
                        // full buffer length is restored before each call.
                        packet.setLength(buf.length);
                        socket.receive(packet);
                        timeouts = 0;
                    } catch (SocketTimeoutException e) {
                        if (++timeouts >= TIMEOUTS) fail();
                        continue;
                    }
                    int type = PacketParser.parsePayloadType(buf);
                    // Capping the declared length at the bytes actually received keeps the loop
                    // below from reading older buffer contents.
                    int length = Math.min(PacketParser.parsePayloadLength(buf), packet.getLength());
                    if (type == 2) {
                        boolean[] got = acked;
                        // Sequence ids are 4-byte entries from offset 3. With a length of 15,
                        // offsets 3, 7 and 11 are read.
                        for (int off = 3; off + 4 <= length; off += 4) {
                            int seqId = PacketParser.parseLongSequenceId(buf, off);
                            if (got != null && seqId / SEGMENT == currentSegment && seqId % SEGMENT < got.length) {
                                got[seqId % SEGMENT] = true;
                            }
                        }
                    } else if (type == 5) {
                        int lastSeqId = PacketParser.parseLongSequenceId(buf, 3);
                        byte[] answer = FileTransferPacketEncoder.ackConfirmation(lastSeqId);
                        sendPacket(new DatagramPacket(answer, answer.length, peer));
                        // The segment comes from the last sequence id, so id 65535 gives segment
                        // 1.
                        int segment = lastSeqId / SEGMENT;
                        synchronized (FileSendTask.this) {
                            // Math.max keeps a late confirmation of an older segment from moving
                            // the sender back.
                            confirmedSegment = Math.max(confirmedSegment, segment);
                            FileSendTask.this.notifyAll();
                        }
                        if (segment == chunkSizes.length - 1) {
                            Timber.i("File sent: " + fileName);
                            complete = true;
                        }
                    }
                }
            } catch (Exception e) {
                Timber.e(e, "FileSendTask receive worker");
                fail();
            } finally {
                // Whatever ends the receiver also stops the sender and closes the shared socket.
                active = false;
                if (socket != null) socket.close();
            }
        }
    }
}
