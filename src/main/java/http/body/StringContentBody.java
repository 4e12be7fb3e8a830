package http.body;

import org.apache.http.entity.ContentType;

import org.apache.http.Consts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.util.Args;

/**
 * String body for the multipart entity.
 */
public final class StringContentBody extends AbstractContentBody {

    public final byte[] bytes;

    /**
     * @param text to be used for the body, as {@code text/plain}
     * @deprecated use {@link StringContentBody#StringContentBody(String, ContentType)}
     */
    @Deprecated
    public StringContentBody(final String text) throws UnsupportedEncodingException {
        this(text, ContentType.create("text/plain", Consts.ASCII));
    }

    /**
     * @param text to be used for the body
     * @param contentType content type to use
     */
    public StringContentBody(final String text, final ContentType contentType) {
        super(contentType);
        Args.notNull(text, "Text");
        final Charset charset = contentType.getCharset();
        this.bytes = text.getBytes(charset != null ? charset : Consts.ASCII);
    }

    @Override
    public final String getFilename() {
        return null;
    }

    @Override
    public final long getContentLength() {
        return this.bytes.length;
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        Args.notNull(out, "Output stream");
        final InputStream in = new ByteArrayInputStream(this.bytes);
        final byte[] tmp = new byte[4096];
        int l;
        while ((l = in.read(tmp)) != -1) {
            out.write(tmp, 0, l);
        }
        out.flush();
    }

    @Override
    public final String getTransferEncoding() {
        return "8bit";
    }

}
