/*
 * Holds one received packet's raw bytes with its parsed header length, payload length and
 * sequence.
 */
package audio;

public final class RtpPacket {
    public byte[] buffer;
    public int payloadLength = 0;
    public int csrcCount = 0;
    public int headerLength = 0;
    public int sequence = -1;

    public RtpPacket(int packetLen) {
        buffer = new byte[packetLen];
    }
}
