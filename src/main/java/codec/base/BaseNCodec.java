/*
 * Base for a streaming binary-to-text codec. It holds the line length, block size and pad byte,
 * and manages a growable buffer kept in a Context. Writers fill that buffer at pos, and
 * readResults copies bytes out from readPos. ensureBufferCapacity must be called before writing so
 * that the buffer exists and has room.
 */
package codec.base;

import java.util.Arrays;

public abstract class BaseNCodec
{
    public final int unencodedBlockSize;
    public final int lineLength;
    public final byte PAD;

    /**
     * Carries all the per-stream state; the codec's own fields are final.
     */
    public static final class Context
    {
        public int ibitWorkArea;

        /**
         * Buffer for streaming.
         */
        public byte[] buffer;

        /**
         * Position where next character should be written in the buffer.
         */
        public int pos;

        /**
         * Position where next character should be read from the buffer.
         */
        public int readPos;

        /**
         * Whether the end of the input has been reached.
         */
        public boolean eof;

        public int currentLinePos;

        public int modulus;

        @Override
        public final String toString()
        {
            // The lbitWorkArea entry always prints 0, since Context has no such field.
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s,"
                    + " modulus=%s, pos=%s, readPos=%s]", this.getClass().getSimpleName(), Arrays.toString(buffer), Integer.valueOf(currentLinePos), Boolean
                .valueOf(eof), Integer.valueOf(ibitWorkArea), Long.valueOf(0L), Integer.valueOf(modulus), Integer.valueOf(pos),
                Integer.valueOf(readPos));
        }
    }

    public BaseNCodec( final int lineLength, final int unencodedBlockSize)
    {
        // 61 is the ASCII code of '='.
        this.PAD = (byte)61;
        // The line length is rounded down to a multiple of 4, so 78 becomes 76. A non-positive
        // line length or block size gives 0.
        this.lineLength = (lineLength > 0 && unencodedBlockSize > 0) ? (lineLength / 4) * 4 : 0;

        this.unencodedBlockSize = unencodedBlockSize;
    }

    public final byte[] ensureBufferCapacity(final int minCapacity, final Context context)
    {
        byte[] buff = context.buffer;

        // On first use 8192 bytes are allocated and both positions reset; after that, each call
        // that lacks room doubles the buffer once.
        if (buff == null || (buff.length < (context.pos + minCapacity)))
        {
            if (buff == null)
            {
                buff = new byte[8192];
                context.pos = 0;
                context.readPos = 0;
            }
            else
            {
                final byte[] b = new byte[buff.length * 2];
                System.arraycopy(buff, 0, b, 0, buff.length);
                buff = b;
            }
            context.buffer = buff;
        }
        return buff;
    }

    public final int readResults(final byte[] b, final int bAvail, final Context context)
    {
        if (context.buffer != null)
        {
            // At most bAvail unread bytes are copied. With pos 10, readPos 4 and bAvail 3, three
            // bytes are copied and readPos moves to 7.
            final int len = Math.min(context.pos - context.readPos, bAvail);
            System.arraycopy(context.buffer, context.readPos, b, 0, len);
            // Once everything has been read the buffer is dropped, so the next
            // ensureBufferCapacity allocates a fresh one at position 0.
            if ((context.readPos += len) >= context.pos)
                context.buffer = null;
            return len;
        }

        // With no buffer, -1 means end of input and 0 means nothing is available yet.
        return context.eof ? -1 : 0;
    }

}
