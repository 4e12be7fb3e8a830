package httpentity;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.Args;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A collection of utilities for {@link HttpEntity}s, to make common tasks easier.
 */
public final class EntityUtils {
    /**
     * Closes the content stream of a streaming entity, if it exists.
     *
     *
     * @param entity the entity to consume.
     *
     * @throws IOException if an error occurs closing the input stream
     */
    public static void consume(final HttpEntity entity) throws IOException {
        // A null entity is a no-op.
        if (entity == null) {
            return;
        }
        // Non-streaming entities are left alone. For streaming ones, closing the stream discards
        // any unread content.
        if (entity.isStreaming()) {
            final InputStream instream = entity.getContent();
            if (instream != null) {
                instream.close();
            }
        }
    }

    /**
     * Read the contents of an entity and return it as a byte array.
     *
     * @param entity the entity to read from
     * @return byte array containing the entity content. May be null if
     *   {@link HttpEntity#getContent()} is null.
     * @throws IOException if an error occurs reading the input stream
     */
    public static byte[] toByteArray(final HttpEntity entity) throws IOException {
        // A null entity throws NullPointerException here; no null check is made.
        final InputStream instream = entity.getContent();
        if (instream == null) {
            return null;
        }
        try {
            // A length above Integer.MAX_VALUE cannot fit one array, so it is rejected before the
            // int cast below.
            Args.check(entity.getContentLength() <= Integer.MAX_VALUE,
                    "HTTP entity too large to be buffered in memory");
            int i = (int)entity.getContentLength();
            // A negative length, as for content of unknown size, falls back to a starting capacity
            // of 4096. The buffer grows as data is appended.
            if (i < 0) {
                i = 4096;
            }
            final ByteArrayBuffer buffer = new ByteArrayBuffer(i);
            final byte[] tmp = new byte[4096];
            int l;
            while ((l = instream.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toByteArray();
        } finally {
            // The stream is closed even when the size check or a read throws.
            instream.close();
        }
    }

    /**
     * Get the entity content as a String, using the character set of the entity's
     * content type, the default character set of its MIME type, or
     * {@link HTTP#DEF_CONTENT_CHARSET} if neither is known.
     *
     * @param entity must not be null
     *
     * @return the entity content as a String. May be null if
     *   {@link HttpEntity#getContent()} is null.
     * @throws ParseException if header elements cannot be parsed
     * @throws IOException if an error occurs reading the input stream
     */
    public static String getString(
            final HttpEntity entity) throws IOException, ParseException {
        Args.notNull(entity, "Entity");
        // Read before the stream is opened. It may be null when the entity declares no content
        // type.
        final ContentType instream = ContentType.get(entity);
        final InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        try {
            Args.check(entity.getContentLength() <= Integer.MAX_VALUE,
                    "HTTP entity too large to be buffered in memory");
            int i = (int)entity.getContentLength();
            if (i < 0) {
                i = 4096;
            }
            // Lookup order: the content type's own charset, then the default for its MIME type,
            // then HTTP.DEF_CONTENT_CHARSET.
            Charset charset2 = null;
            if (instream != null) {
                charset2 = instream.getCharset();
                if (charset2 == null) {
                    final ContentType defaultContentType = ContentType.getByMimeType(instream.getMimeType());
                    charset2 = defaultContentType != null ? defaultContentType.getCharset() : null;
                }
            }
            if (charset2 == null) {
                charset2 = HTTP.DEF_CONTENT_CHARSET;
            }
            final Reader reader = new InputStreamReader(in, charset2);
            // Capacity is sized from a byte count but counts chars. It is only a starting size.
            final CharArrayBuffer buffer = new CharArrayBuffer(i);
            final char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
            return buffer.toString();
        } finally {
            // Only the byte stream is closed. The reader wrapping it is not closed separately.
            in.close();
        }
    }

}
