/*
 * Preallocates equally sized segments and expands them into a byte matrix where each segment fills
 * count rows, in reverse order, with every byte repeated sub times.
 */
package buffer;

public final class SegmentBuffer {
    public final Segment[] segments;
    public final int totalSegment;
    public final int currentSegmentSize;
    public int currentIndex;
    public SegmentBuffer(int totalSegment, int currentSegmentSize) {
        segments = new Segment[totalSegment];
        // Each segment gets (size + 4) * 17 + 1 bytes; a size of 10 gives 239.
        int segmentSize = (currentSegmentSize + 4) * 17 + 1;

        for (int i = 0, length = segments.length; i < length; i++) {
                segments[i] = new Segment(segmentSize);
        }

        this.currentSegmentSize = currentSegmentSize * 17;
        this.totalSegment = totalSegment;

        currentIndex = -1;
    }

    public final byte[][] createMatrix(int sub, int count) {
        byte[][] data = new byte[totalSegment * count][currentSegmentSize * sub];

        for(int i = 0, length = totalSegment * count; i < length; i++) {
            // Rows fill back to front: with 2 segments and count 3, i = 0 (segment 0) lands in row
            // 5 and i = 5 (segment 1) in row 0.
            int index = (length - i) - 1;
            Segment segment = segments[i / count];
            int len = segment.data.length * sub;

            byte[] newData = new byte[len];

            for (int a = 0; a < len; a++) {
                newData[a] = segment.data[a / sub];
            }

            data[index] = newData;
        }

        return data;
    }

    /**
     * currentIndex starts at -1, so this throws until it is set to a valid index.
     */
    public final Segment currentSegment() {
        return segments[currentIndex];
    }
}
