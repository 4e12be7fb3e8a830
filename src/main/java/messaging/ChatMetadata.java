/*
 * Mutable holder for one call record's number, caller id, rate, times, type, duration and video
 * and encryption flags.
 */
package messaging;

public final class ChatMetadata {

    public double rate;

    public String number;

    public String callerId;

    public long date;

    public short type = 0;

    public long duration = 0;

    public long futureSendTime = 0;

    public String processedNumber;

    public boolean isVideoCall;

    public boolean isEncrypted = false;
}
