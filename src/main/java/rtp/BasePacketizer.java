/*
 * Base for packetizers that run on their own thread, take media frames from a shared queue and
 * send them through one RtpSender each.
 */
package rtp;

import media.MediaFrame;

import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

public abstract class BasePacketizer implements Runnable {
    public BlockingQueue<MediaFrame> queue;

    public boolean running;

    public long baseTime;

    public RtpSender rtpSender;

    public byte[] buffer;

    public BasePacketizer(BlockingQueue<MediaFrame> queue) throws SocketException {
        this.rtpSender = new RtpSender();
        this.queue = queue;
        // The buffer is the sender's own array, so payload written from byte 12 on is what
        // sendPacket transmits.
        buffer = rtpSender.buffer;
    }

}
