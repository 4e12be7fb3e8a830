/*
 * Holds the state the receiver shares across threads: the socket, remote address, receive window,
 * per-segment block counts and reusable packets. Its helpers count 1024-byte blocks, group them
 * into segments of at most 32768 blocks, and send a packet.
 */
package app.filetransfer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import timber.log.Timber;

public abstract class UdpTransfer {
    public DatagramSocket socket;
    public InetSocketAddress remoteAddress;
    public boolean active = true;
    public File file;
    public String fileName;
    public ReceiveWindow window;
    public int[] chunkSizes;
    public DatagramPacket sendPacket;
    public DatagramPacket ackPacket;

    /**
     * Index into chunkSizes of the segment being received; the receiver advances it on
     * confirmations.
     */
    public int currentSegment = 0;

    public UdpTransfer() {}

    /**
     * Example: 40,000,000 bytes give 39063 blocks, so ceil(39063 / 32768) = 2 segments of 32768
     * and 6295 blocks.
     */
    public final int[] splitIntoSegments(long length) {
        Timber.d("Length " + length);

        int size = 32768;

        int[] segments;
        double segmentCount;
        double lastSize = countBlocks(length);
        Timber.d("Number of total chunks " + lastSize);

        segmentCount = Math.ceil(lastSize / ((double) size));

        if (((int) segmentCount) == 0) {
            segments = new int[1];
        } else {
            segments = new int[(int) segmentCount];
        }

        for (int i = 0; i < segments.length; i++) {
            if(i == segments.length-1){
                segments[i] = (int) (lastSize - (double) size * i);
            }
            else {
                segments[i] = size;
            }
            Timber.d("segment number : " + i + "  segment size : " + segments[i]);
        }
        return segments;
    }

    /**
     * Returns quietly when the packet or socket is null and logs I/O failures instead of throwing,
     * so callers inside loops keep running.
     */
    public final void sendPacket(DatagramPacket packet) {
        if (packet == null || socket == null) {
            Timber.w("sendData: packet is null || mSocket is null");
            return;
        }
        try {
            Timber.i("Local Socket:" + socket.getLocalSocketAddress() + " & Remote Address: " + packet.getSocketAddress().toString() + " PacketLength: " + packet.getLength());
            if (socket != null) {
                socket.send(packet);
            } else {
                Timber.e("Socket  null");
            }
        } catch (IOException e) {
            Timber.e("Exeption in sendData " + e);
            e.printStackTrace();
        }
    }

    /**
     * Rounds up, and a zero length still counts as one block, so later progress division never
     * divides by zero.
     */
    public final double countBlocks(long length) {
        int chunkSize = 1024; //payload size which is 1024
        double numBlocks = Math.ceil(length / ((double)chunkSize));
        if(numBlocks == 0){
            numBlocks = 1;
        }
        return numBlocks;
    }
}
