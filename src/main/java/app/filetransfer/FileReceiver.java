/*
 * Receives a file over UDP in 1024-byte blocks grouped into segments of up to 32768 blocks,
 * writing each block at its offset in a local file. The constructor picks the destination path and
 * sizes the segments, and SocketStarter then opens the socket and starts two threads. The
 * keep-alive thread repeats a 2-byte handshake every 50 ms until stopReceiving runs, either on the
 * first received datagram or when the stop timer fires. The PacketReceiver thread tracks blocks of
 * the current segment in a ReceiveWindow and acknowledges them in batches of up to ten. It
 * confirms each finished segment and moves on once the sender confirms back, reporting the result
 * through ReceiverCallback; running, complete, active and timeoutCount are shared between these
 * threads.
 */
package app.filetransfer;

import android.os.Environment;

import com.google.android.gms.measurement.internal.FileTransferPacketEncoder;
import com.elvalio.itelmobiledialer.profile.FileTransferTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;

import timber.log.Timber;

/**
 * This is FileReceiver class which is a child of UDPTransfer
 * to enable Udp Connection
 */

public final class FileReceiver extends UdpTransfer {

    public Thread receiverThread = null;
    /**
     * Payload of sendPacket, which the keep-alive thread and each receive timeout resend to the
     * sender.
     */
    public byte[] handshakeBytes = new byte[2];

    /**
     * Count of distinct blocks received so far, compared with countBlocks(fileSize) in
     * updateProgress.
     */
    public double progressBytes = 0;
    public long fileSize;
    public boolean complete = false;
    /**
     * Last recorded percentage; it only moves in steps of more than 5 points or on reaching 100.
     */
    public int progressPercent=0;

    /**
     * RANGE is the capacity of the ack batch buffer; TIMEOUTS is how many consecutive 1-second
     * receive timeouts (the socket timeout SocketStarter sets) end the receive loop.
     */
    private static final int RANGE = 10;
    private static final int TIMEOUTS = 30;

    public ReceiverCallback callback;

    /**
     * Initial backing buffer of ackPacket; setData replaces it with the encoded ack before every
     * send.
     */
    public byte[] receiveBuffer = new byte[1400];
    /**
     * Reset to zero on each received datagram, so only an unbroken run of timeouts aborts the
     * transfer.
     */
    public int timeoutCount = 0;
    public boolean running = true;
    public Timer timer = null;

    public FileReceiver(FileInfo fileInfo, int port, InetSocketAddress dest, ReceiverCallback callback) {
        super();
        this.callback = callback;
        // The size arrives as a decimal string; a non-numeric value makes parseLong throw and the
        // constructor fail.
        fileSize = Long.parseLong(fileInfo.size);
        fileName = fileInfo.name;

        File receivedPath = FileTransferTask.getReceivedDirectory();
        String localName = new File(fileInfo.name).getName();

        // Falls back to the external storage root when the received directory is not an existing
        // directory.
        if(receivedPath.isDirectory()){
            file = new File(receivedPath, localName);
        }
        else {
            file = new File(Environment.getExternalStorageDirectory(), localName);
        }
        Timber.d("Receiving file path: "+file.getAbsolutePath());
        remoteAddress = dest;

        sendPacket = new DatagramPacket(handshakeBytes, handshakeBytes.length);
        sendPacket.setSocketAddress(dest);

        ackPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

        // The window is sized for segment 0 and reused through resize, which accepts no size
        // larger than this first one; segment 0 is never smaller than a later segment, so every
        // resize fits.
        chunkSizes = splitIntoSegments(fileSize);

        window = new ReceiveWindow(currentSegment, chunkSizes[currentSegment]);

        Timber.d("filereceiver bound port " + port + " dest address " + dest);
    }

    /**
     * Shared by the stop timer and the receive loop; it ends only the keep-alive loop and timer,
     * while the receive loop watches active and timeoutCount instead.
     */
    public static void stopReceiving(FileReceiver fileReceiver) {
        fileReceiver.running = false;
        if (fileReceiver.timer != null) {
            fileReceiver.timer.cancel();
            fileReceiver.timer = null;
        }
    }

    /**
     * Send errors are printed and the loop keeps going, so only clearing running ends it.
     */
    public Thread keepAliveThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                try {
                    sendPacket(sendPacket);
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    });

    /**
     * Parsed data packet: data holds the block payload, and size is used by the receive loop as
     * the block's sequence id.
     */
    public static final class Chunk
    {
        public byte[] data;
        public int size;


        public Chunk()
        {
            super();
            size = 0;
        }

    }

    /**
     * Runs on its own thread until active is cleared, 30 timeouts occur in a row, the file could
     * not be opened, or an unexpected exception breaks the loop; then it reports the result and
     * closes the file and socket.
     */
    public final class PacketReceiver implements Runnable {

        public RandomAccessFile randDestFile;
        public File destFile;
        public int[] segments;
        /**
         * Next write position in segments, cycling through 0 to 9.
         */
        public int ackIndex = 0;

        public PacketReceiver(File destFile) {
            this.destFile = destFile;
            this.segments = new int[RANGE];
            try {
                // If opening fails randDestFile stays null, and the loop stops at its first check.
                randDestFile = new RandomAccessFile(destFile, "rw");
            } catch (Exception e) {
                Timber.w("Could not create destination file : " + e.getMessage());
                e.printStackTrace();
            }
        }
        /*
        *   1. Get packet
        *   2. Parse packet
        *   3. Parse range from packet
        *   4. Send dummy packets if time out occurs
        *   5. check if not in range check if number is less then lower and exit
        *   6. Check if in range
        *   7. mark as received
        */
        @Override
        public void run() {

            byte[] dataPacket = new byte[1024 + 256];
            DatagramPacket packet = new DatagramPacket(dataPacket, dataPacket.length);

            try {
                // Remembers which segment the window was last sized for, so resize runs once per
                // segment advance.
                int tempSegment=0;
                while (active && timeoutCount < TIMEOUTS) {
                    try {
                        if (randDestFile == null) {
                            if(complete){
                                callback.onFileReceived();
                            }
                            stopReceiving(FileReceiver.this);
                            Timber.d("mRandDestFile is null. Stopping file receiving.");
                            break;
                        }

                        // Resets the window after a type-6 confirmation has advanced
                        // currentSegment, e.g. currentSegment 1 and tempSegment 0 give resize(1,
                        // chunkSizes[1]); the bound check skips this after the last segment.
                        if(tempSegment < currentSegment && currentSegment < chunkSizes.length){
                            window.resize(currentSegment, chunkSizes[currentSegment]);
                            tempSegment = currentSegment;
                        }
                        try {
                            Timber.d("Waiting for receiving data");
                            socket.receive(packet);
                            // The first datagram of any type ends the handshake repeats and
                            // cancels the stop timer.
                            stopReceiving(FileReceiver.this);
                            timeoutCount = 0;

                        } catch (SocketTimeoutException e) {
                            try {
                                // Each timeout resends the handshake once and counts toward
                                // TIMEOUTS.
                                timeoutCount++;
                                sendPacket(sendPacket);
                            } catch (Exception c) {
                                c.printStackTrace();
                            }
                            Timber.e("FileReceiver sending dummy data - " + e.getMessage());
                            continue;
                        } catch (IOException e) {
                            e.printStackTrace();
                            Timber.e("FileReceiver PacketReceiver Socket receive function - "+e.getMessage());
                            continue;
                        }
                        int type = PacketParser.parsePayloadType(packet.getData());
                        int size = PacketParser.parsePayloadLength(packet.getData());

                        // data packet
                        if(type == 1) {
                            // Data arriving after the last segment was confirmed is ignored.
                            if(currentSegment < chunkSizes.length) {
                                Chunk chunk = PacketParser.parseDataPacket(size, packet.getData());

                                // Only blocks of the current segment are acked and written: id
                                // 40000 belongs to segment 40000 / 32768 = 1. The completion check
                                // below still runs for blocks of other segments.
                                if(currentSegment == (chunk.size/(4096*8))) {

                                    // Every block of the current segment is buffered for
                                    // acknowledgement, including duplicates, so a retransmitted
                                    // block is acked again.
                                    segments[ackIndex] = chunk.size;

                                    // acknowledge the buffered ids once the buffer is full
                                    // or no more ids are pending than are buffered
                                    if (ackIndex == (RANGE - 1)) {
                                        try {
                                            // With the buffer full, all ten ids go out in one ack.
                                            byte[] segmentsEncoded = FileTransferPacketEncoder.ackData(segments, RANGE);
                                            ackPacket.setData(segmentsEncoded);
                                            ackPacket.setLength(segmentsEncoded.length);
                                            ackPacket.setSocketAddress(remoteAddress);
                                            sendPacket(ackPacket);
                                        } catch (Exception c) {
                                            c.printStackTrace();
                                        }
                                    } else {
                                        // A partial ack goes out when no more blocks are pending
                                        // than are buffered; with 3 pending and ackIndex 2, the 3
                                        // buffered ids are sent, so the end of a segment is acked
                                        // without waiting for ten.
                                        if (window.getPendingCount() <= (ackIndex + 1)) {
                                            try {
                                                byte[] segmentsEncoded = FileTransferPacketEncoder.ackData(segments, ackIndex + 1);
                                                ackPacket.setData(segmentsEncoded);
                                                ackPacket.setLength(segmentsEncoded.length);
                                                ackPacket.setSocketAddress(remoteAddress);
                                                sendPacket(ackPacket);
                                            } catch (Exception c) {
                                                c.printStackTrace();
                                            }
                                        }
                                    }
                                    // Wraps after index 9, so the next batch overwrites the buffer
                                    // from the start.
                                    ackIndex = (ackIndex + 1) % RANGE;

                                    // A duplicate is written again but counted once, keeping
                                    // progressBytes equal to the number of distinct blocks.
                                    if (!window.isReceived(chunk.size)) {
                                        window.markReceived(chunk.size);

                                        progressBytes++;
                                        updateProgress();
                                    }
                                    try {
                                        if (randDestFile != null) {
                                            // Offsets use the global id, not the id within the
                                            // segment: id 33000 is written at byte 33000 * 1024 =
                                            // 33,792,000.
                                            randDestFile.seek(chunk.size * 1024);
                                            randDestFile.write(chunk.data);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Timber.e("Unable to write file " + e.getMessage());
                                    }
                                }

                                // With nothing pending, a confirmation naming the segment's last
                                // id is sent; for segment 1 of size 6295 that is 32768 + 6295 - 1
                                // = 39062. It is sent again on every later data packet until the
                                // sender confirms and the window is resized.
                                if (window.getPendingCount() == 0) {
                                    try {
                                        int lastSequenceId = (currentSegment*4096*8)+chunkSizes[currentSegment]-1;
                                        byte[] lastSegment = FileTransferPacketEncoder.confirmation(lastSequenceId);

                                        ackPacket.setData(lastSegment);
                                        ackPacket.setLength(lastSegment.length);
                                        ackPacket.setSocketAddress(remoteAddress);
                                        sendPacket(ackPacket);
                                    } catch (Exception c) {
                                        c.printStackTrace();
                                    }

                                    // For the final segment the confirmation is sent three more
                                    // times after 20, 40 and 80 ms, giving a lost datagram further
                                    // chances.
                                    if (currentSegment == (chunkSizes.length - 1)) {
                                        try {
                                            complete = true;
                                            Thread.sleep(20);
                                            sendPacket(ackPacket);
                                            Thread.sleep(40);
                                            sendPacket(ackPacket);
                                            Thread.sleep(80);
                                            sendPacket(ackPacket);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        // ack confirmation
                        else if(type == 6){
                            // Only a confirmation for the current segment advances it, so repeated
                            // confirmations for an earlier segment are ignored.
                            int fileConfirm = PacketParser.parseAckConfirmation(size, packet.getData());
                            if(currentSegment == (fileConfirm/(4096*8))) {
                                currentSegment++;
                                if (currentSegment > chunkSizes.length-1) {
                                    Timber.d("File receive complete");

                                    complete = true;
                                    // Clearing active ends the loop after this pass, and finally
                                    // then reports success.
                                    active = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Timber.e("Exception inside while loop of receive : " + e.getMessage());
                        e.printStackTrace();
                        break;
                    }
                }
            } finally {
                try {
                    // complete takes priority, so a transfer whose last segment filled reports
                    // success even if it ended by timeout; failure is reported on timeout or when
                    // the loop stopped while still active, and otherwise no callback runs.
                    if (complete)
                    {
                        callback.onFileReceived();
                    }
                    else if (timeoutCount >= TIMEOUTS || active) {
                        callback.onFileTransferFailed();
                    }
                    if (randDestFile != null) {
                        randDestFile.close();
                    }
                    // Clearing the socket makes sendPacket return early, so the keep-alive thread
                    // stops sending.
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    Timber.i("File receiver thread stopped");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Callbacks run on the receive thread.
     */
    public interface ReceiverCallback {
        void onFileReceived();

        void onFileTransferFailed();
    }

    public final void updateProgress()
    {
        // For example, 3907 of 39063 blocks gives ceil(10.002) = 11 percent.
        double percentage = Math.ceil((progressBytes/(double)countBlocks(fileSize)) * (double)100);
        Timber.d("progress percentage "+percentage);
        if((percentage-progressPercent > 5) || percentage == 100) {
            progressPercent = (int)percentage;
        }
    }

    public final String getFilePath()
    {
        // The constructor always assigns file, so null only arises if the field is cleared later.
        if (null == file) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
