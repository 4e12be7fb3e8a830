/*
 * Collects the payload fragments of one frame together with their RTP sequence numbers and joins
 * them into a single byte array. insert appends a fragment, records whether it began or ended the
 * frame, and moves it back into ascending sequence order. assemble concatenates the fragments in
 * that order and then resets the counters. Callers keep timestamp themselves, and reset leaves it
 * unchanged.
 */
package app.video.rtp;

import payload.PayloadFragment;

import timber.log.Timber;

public final class FrameBuffer {
    /**
     * count is the number of slots in use, and totalSize is the sum of their data lengths, which
     * sizes the array that assemble returns.
     */
    public int count = 0, totalSize = 0, startSeq;
    public int endSeq, seqNumbers[];
    /**
     * This is -1 until a handler stores an RTP timestamp, and handlers compare it with each new
     * packet.
     */
    public long timestamp = -1;
    public PayloadFragment[] fragments;
    public boolean hasStart = false, hasEnd = false;

    public FrameBuffer() {
        // Both arrays share the same index and hold at most 400 fragments per frame.
        fragments = new PayloadFragment[400];
        seqNumbers = new int[400];
    }

    public byte[] assemble() {
        byte[] data = new byte[totalSize];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            PayloadFragment fr = fragments[i];
            byte[] chunk = new byte[fr.data.length];
            System.arraycopy(fr.data, 0, chunk, 0, fr.data.length);
            System.arraycopy(chunk, 0, data, offset, chunk.length);
            offset += chunk.length;
        }
        // Resetting after the copy leaves the buffer empty for the next frame.
        reset();
        return data;
    }

    public void insert(PayloadFragment fr, int seq) {
        if (count >= fragments.length || count >= seqNumbers.length) {
            // Buffer full without a complete frame; drop what has been collected
            reset();
        }
        totalSize += fr.data.length;
        fragments[count] = fr;
        seqNumbers[count] = seq;
        count++;

        if (fr.first) {
            hasStart = true;
            startSeq = seq;
        } else if (fr.last) {
            hasEnd = true;
            endSeq = seq;
        }

        // Keep fragments ordered by ascending sequence number
        int f = count-1;
        while (f > 0) {
            // The difference is cast to short so that order survives 16-bit wraparound: 10
            // followed by 8 gives 2 and swaps, while 65535 followed by 0 gives (short)65535 = -1
            // and does not swap.
            if ((short) (seqNumbers[f-1] - seqNumbers[f]) > 0) {
                PayloadFragment tempFragment = fragments[f-1];
                fragments[f-1] = fragments[f];
                fragments[f] = tempFragment;
                // Three XORs swap the two sequence numbers in place to match the fragment swap
                // above.
                seqNumbers[f-1] ^= seqNumbers[f];
                seqNumbers[f] ^= seqNumbers[f-1];
                seqNumbers[f-1] ^= seqNumbers[f];
                f--;
            } else
                break;
        }
    }

    public void reset() {
        Timber.d("resetting frameFragment buffer");
        count = 0;
        totalSize = 0;
        hasStart = false;
        hasEnd = false;
        startSeq = endSeq = 0;
    }
}
