package http.body;

import com.elvalio.http.entity.ContentType;

import java.nio.charset.Charset;

import util.NotificationHelper;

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
        NotificationHelper.checkNotNull(contentType, "Content type");
        this.contentType = contentType;
    }

    public final String getCharsetName() {
        Charset charset = this.contentType.getCharset();
        return charset != null ? charset.name() : null;
    }

}
