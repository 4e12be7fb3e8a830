/*
 * Holds a fixed-size byte array and a position that starts at zero.
 */
package buffer;

public final class Segment {
    public final byte[] data;
    public int position;

    public Segment(int size) {
        this.data = new byte[size];
        this.position = 0;
    }
}
