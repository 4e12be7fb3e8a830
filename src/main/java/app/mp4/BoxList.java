/*
 * Holds an ordered list of child boxes that totalSize and writeBoxes walk in insertion order. The
 * Iterator side is separate from that list. hasNext and next only hand out the single box held in
 * current, and EOF_BOX marks exhaustion. With current unset, the first hasNext call ends iteration
 * at once.
 */
package app.mp4;

import com.elvalio.itelmobiledialer.util.Logger;

import isoparser.IsoBox;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class BoxList implements Iterator<IsoBox>, Closeable {
    /**
     * Sentinel compared by identity to mark an exhausted iterator; its four-character type
     * includes a trailing space, and it has no content.
     */
    public static final Box EOF_BOX = new Box("eof ") {
        @Override
        public final void writeContent(ByteBuffer byteBuffer) {
        }

        @Override
        public final long getContentSize() {
            return 0L;
        }
    };
    /**
     * Single-slot lookahead for the iterator: null means empty, EOF_BOX means finished.
     */
    public IsoBox current;
    public ArrayList<IsoBox> boxes;

    static {
        Logger.getLogger(BoxList.class);
    }

    public BoxList() {
        this.current = null;
        this.boxes = new ArrayList<>();
    }

    public final void addBox(IsoBox box) {
        if (box != null) {
            // Copying before adding means an iterator already walking the old list, as in
            // writeBoxes, neither sees the new box nor throws ConcurrentModificationException. A
            // null box is ignored.
            this.boxes = new ArrayList<>(this.boxes);
            box.onAdded();
            this.boxes.add(box);
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        IsoBox box = this.current;
        Box eofBox = EOF_BOX;
        // Trace with current null: next() throws, current becomes EOF_BOX and false is returned,
        // and every later call returns false straight away.
        if (box == eofBox) {
            return false;
        }
        if (box != null) {
            return true;
        }
        try {
            this.current = next();
            return true;
        } catch (NoSuchElementException unused) {
            this.current = eofBox;
            return false;
        }
    }

    public final long totalSize() {
        long total = 0;
        for (int i = 0; i < this.boxes.size(); i++) {
            // Sums each child's full size including its header; an empty list gives 0.
            total += this.boxes.get(i).getSize();
        }
        return total;
    }

    @Override // java.util.Iterator
    public final IsoBox next() {
        IsoBox box = this.current;
        Box eofBox = EOF_BOX;
        // Reaching the end pins current to EOF_BOX, so later hasNext calls return false without
        // calling next again.
        if (box == null || box == eofBox) {
            this.current = eofBox;
            throw new NoSuchElementException();
        }
        // Clearing the slot keeps the same box from being returned twice.
        this.current = null;
        return box;
    }

    public final void writeBoxes(WritableByteChannel writableByteChannel) throws IOException {
        Iterator<IsoBox> it = this.boxes.iterator();
        while (it.hasNext()) {
            it.next().writeBox(writableByteChannel);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb2 = new StringBuilder();
        sb2.append(getClass().getSimpleName());
        sb2.append("[");
        for (int i = 0; i < this.boxes.size(); i++) {
            if (i > 0) {
                // Entries are separated by semicolons, for example "BoxList[a;b]".
                sb2.append(";");
            }
            sb2.append(this.boxes.get(i).toString());
        }
        sb2.append("]");
        return sb2.toString();
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        throw null;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
