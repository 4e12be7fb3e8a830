/*
 * Base for ISO media boxes that serialize themselves as a header followed by content. getSize,
 * hasSmallSize and writeHeader together choose between an 8-byte header with a 32-bit size and a
 * 16-byte header with a 64-bit size. A "uuid" box adds 16 bytes to either. Subclasses supply
 * getContentSize and writeContent, and any bytes in content are appended after them. writeBox
 * assembles the whole box in one buffer before a single channel write.
 */
package app.mp4;

import com.google.android.gms.internal.firebase_auth_api.h2_2;
import com.elvalio.itelmobiledialer.util.Logger;

import isoparser.IsoBox;
import isoutil.IsoTypes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public abstract class Box implements IsoBox {
    public static Logger LOG = Logger.getLogger(Box.class);
    /**
     * Extra bytes written after writeContent's output. Its limit counts toward getSize, and null
     * means none.
     */
    public ByteBuffer content;
    public String type;
    /**
     * The parsed and contentKnown flags select how the content size is obtained; the constructor
     * sets both to true.
     */
    public boolean parsed;
    public boolean contentKnown;
    /** The 16-byte user type that a "uuid" box writes after its four-character type. */
    public byte[] userType = new byte[16];

    public Box(String type) {
        this.content = null;
        this.type = type;
        this.parsed = true;
        this.contentKnown = true;
    }

    @Override
    public final long getSize() {
        int contentLimit = 0;
        // Content size is getContentSize() when the box is parsed and its content known, 0 when
        // parsed but unknown, and -1 when unparsed.
        long contentSize = this.parsed ? this.contentKnown ? getContentSize() : 0L : -1L;
        int userTypeSize = 0;
        // The 8-byte header is added, plus 8 more once the content reaches 4294967288 (2^32 - 8),
        // where the total would exceed a 32-bit size. For example, 100 content bytes give 108.
        long size = contentSize + (contentSize >= 4294967288L ? 8 : 0) + 8;
        if ("uuid".equals(this.type)) {
            userTypeSize = 16;
        }
        long total = size + userTypeSize;
        if (this.content != null) {
            contentLimit = this.content.limit();
        }
        // Example: a "uuid" box with 100 content bytes and no extra content gives 100 + 8 + 16 =
        // 124.
        return contentLimit + total;
    }

    public abstract long getContentSize();

    @Override
    public final void writeBox(WritableByteChannel channel) throws IOException {
        if (!this.parsed) {
            ByteBuffer allocate = ByteBuffer.allocate((!hasSmallSize() ? 16 : 8) + ("uuid".equals(this.type) ? 16 : 0));
            writeHeader(allocate);
            channel.write((ByteBuffer) allocate.rewind());
            throw null;
        } else if (!this.contentKnown) {
            ByteBuffer allocate2 = ByteBuffer.allocate((!hasSmallSize() ? 16 : 8) + ("uuid".equals(this.type) ? 16 : 0));
            writeHeader(allocate2);
            channel.write((ByteBuffer) allocate2.rewind());
            throw null;
        } else {
            // The buffer is sized from getSize through h2_2.b, so the header, writeContent output
            // and extra bytes must fill it exactly.
            ByteBuffer allocate3 = ByteBuffer.allocate(h2_2.b(getSize()));
            writeHeader(allocate3);
            writeContent(allocate3);
            if (this.content != null) {
                // Rewinding makes the whole extra content get copied even if it was read before.
                // One put copies everything remaining, so the loop runs once.
                this.content.rewind();
                while (this.content.remaining() > 0) {
                    allocate3.put(this.content);
                }
            }
            // The channel writes from position 0, covering the full box.
            channel.write((ByteBuffer) allocate3.rewind());
        }
    }

    public final void writeHeader(ByteBuffer byteBuffer) {
        if (hasSmallSize()) {
            // The cast keeps the low 32 bits, which hold the whole size once hasSmallSize has
            // confirmed it is below 2^32.
            byteBuffer.putInt((int) getSize());
            byteBuffer.put(IsoTypes.fourCCtoBytes(this.type));
        } else {
            // a size of 1 means the real size follows as a 64-bit value
            byteBuffer.putInt(1);
            byteBuffer.put(IsoTypes.fourCCtoBytes(this.type));
            byteBuffer.putLong(getSize());
        }
        if ("uuid".equals(this.type)) {
            byteBuffer.put(this.userType);
        }
    }

    public final boolean hasSmallSize() {
        long limit;
        // A header of 24 bytes is the 8-byte header plus the 16-byte user type.
        int headerSize = "uuid".equals(this.type) ? 24 : 8;
        if (this.parsed) {
            if (this.contentKnown) {
                long contentSize = getContentSize();
                if (this.content != null) {
                    limit = this.content.limit();
                } else {
                    limit = 0;
                }
                // The compact header is chosen only while the header, content and extra bytes
                // together stay below 2^32.
                if (headerSize + contentSize + limit < 4294967296L) {
                    return true;
                }
            } else {
                throw null;
            }
        } else if (headerSize + (-1L) < 4294967296L) {
            return true;
        }
        return false;
    }

    public abstract void writeContent(ByteBuffer byteBuffer);

    /**
     * Synchronized on the box, so mapping and the debug log do not interleave with another
     * thread's ensureMapped.
     */
    public final synchronized void parseDetails() {
        ensureMapped();
        LOG.logDebug("parsing details of " + this.type);
    }

    public final synchronized void ensureMapped() {
        // A parsed box needs no mapping, so the method returns before logging.
        if (this.parsed) {
            return;
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            LOG.logDebug("mem mapping " + this.type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        throw null;
    }

    /**
     * No-op hook that BoxList.addBox calls before appending a box.
     */
    @Override
    public final void onAdded() {
    }
}
