package http.body;

import org.apache.http.entity.ContentType;

import java.nio.charset.Charset;

import org.apache.http.util.Args;

/**
 * An abstract superclass for {@link ContentBody}s. Child classes need to
 * implement the {@link #writeTo(java.io.OutputStream)} method.
 */
public abstract class AbstractContentBody implements ContentBody {

    public final ContentType contentType;

    /**
     * @param contentType content type for this content body.
     */
    public AbstractContentBody(final ContentType contentType) {
        super();
        Args.notNull(contentType, "Content type");
        this.contentType = contentType;
    }

    public final String getCharsetName() {
        Charset charset = this.contentType.getCharset();
        return charset != null ? charset.name() : null;
    }

}
