package com.google.android.gms.measurement.internal;

/**
 * The app's encoder of UDP file transfer packets (the package name is left from the shrinker), in
 * the layout app.filetransfer.PacketParser reads: byte 0 the type, bytes 1-2 the big-endian length
 * counting these 3 bytes, then the body. Sequence ids are 4 bytes, big-endian.
 */
public final class FileTransferPacketEncoder {

    /** ACK_DATA (2): the first count received sequence ids. */
    public static byte[] ackData(int[] ids, int count) {
        byte[] out = header(2, 3 + 4 * count);
        for (int i = 0; i < count; i++) {
            putInt(out, 3 + 4 * i, ids[i]);
        }
        return out;
    }

    /** CONFIRMATION (5): a segment is complete up to lastSeqId. */
    public static byte[] confirmation(int lastSeqId) {
        return idPacket(5, lastSeqId);
    }

    /** ACK_CONFIRMATION (6): the sender's answer to a segment confirmation. */
    public static byte[] ackConfirmation(int lastSeqId) {
        return idPacket(6, lastSeqId);
    }

    /** DATA (1): the fields sequence id (type 1) and data (type 2, length bytes of buf). */
    public static byte[] data(int seqId, byte[] buf, int length) {
        byte[] out = header(1, 3 + 7 + 3 + length);
        out[3] = 1;
        out[5] = 4;
        putInt(out, 6, seqId);
        out[10] = 2;
        out[11] = (byte) (length >> 8);
        out[12] = (byte) length;
        System.arraycopy(buf, 0, out, 13, length);
        return out;
    }

    private static byte[] idPacket(int type, int seqId) {
        byte[] out = header(type, 7);
        putInt(out, 3, seqId);
        return out;
    }

    private static byte[] header(int type, int length) {
        byte[] out = new byte[length];
        out[0] = (byte) type;
        out[1] = (byte) (length >> 8);
        out[2] = (byte) length;
        return out;
    }

    private static void putInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >> 24);
        out[offset + 1] = (byte) (value >> 16);
        out[offset + 2] = (byte) (value >> 8);
        out[offset + 3] = (byte) value;
    }
}
