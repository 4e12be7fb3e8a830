package http.form;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.Args;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class UrlEncodedFormEntity extends AbstractHttpEntity implements Cloneable
{
    /**
     * The binary serialization of this entity. The bytes are created
     * in the constructor from the parameters and charset.
     */
    public final byte [] content;

    /**
     * Creates a new url-encoded form entity with the specified parameters
     * and the specified encoding.
     *
     * @param parameters
     *            The parameters used to form the entity.
     * @param charset
     *            The encoding used to encode the parameter names and values.
     */
    public UrlEncodedFormEntity(final Iterable<? extends NameValuePair> parameters, final Charset charset)
    {
        super();
        // A null charset falls back to HTTP.DEF_CONTENT_CHARSET for encoding the parameter names
        // and values.
        Charset _cs_ = (charset != null) ? charset : HTTP.DEF_CONTENT_CHARSET;
        String content_ = URLEncodedUtils.format(parameters, _cs_);
        ContentType contentType_ = ContentType.create("application/x-www-form-urlencoded", charset);
        Args.notNull(content_, "Source string");
        // Encodes with the content type's charset when it has one, otherwise with
        // HTTP.DEF_CONTENT_CHARSET, so the stored bytes match the declared type.
        this.content = content_.getBytes(
            (contentType_ != null ? contentType_.getCharset() : null) != null ? contentType_.
                getCharset() :
                HTTP.DEF_CONTENT_CHARSET);
        // With no content type, the Content-Type header field is left unset.
        if (contentType_ != null)
        {
            String typeValue = contentType_.toString();
            this.contentType = (typeValue != null) ? new BasicHeader(
                "Content-Type", typeValue) : null;
        }
    }

    @Override
    public boolean isRepeatable()
    {
        return true;
    }

    @Override
    public boolean isStreaming()
    {
        return false;
    }

    @Override
    public long getContentLength()
    {
        // This is the encoded byte count, which can exceed the character count for multi-byte
        // charsets.
        return this.content.length;
    }

    @Override
    public InputStream getContent()
    {
        // Every call gets its own stream, so each read starts again at byte 0.
        return new ByteArrayInputStream(this.content);
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException
    {
        // The stream is flushed but not closed; the caller keeps ownership of it.
        outstream.write(this.content);
        outstream.flush();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}
