package http.form;

import com.elvalio.http.entity.ContentType;
import com.elvalio.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import app.http.core.r_2;

import qa.c_2;

import x9.e_2;

import ea.a_2;

public final class UrlEncodedFormEntity extends a_2 implements Cloneable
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
    public UrlEncodedFormEntity(final Iterable<? extends r_2> parameters, final Charset charset)
    {
        super();
        // A null charset falls back to c_2.a for encoding the parameter names and values.
        Charset _cs_ = (charset != null) ? charset : c_2.a;
        String content_ = e_2.c(parameters, _cs_);
        ContentType contentType_ = ContentType.create("application/x-www-form-urlencoded", charset);
        xc.e_2.o(content_, "Source string");
        // Encodes with the content type's charset when it has one, otherwise with c_2.a, so the
        // stored bytes match the declared type.
        this.content = content_.getBytes(
            (contentType_ != null ? contentType_.getCharset() : null) != null ? contentType_.
                getCharset() :
                c_2.a);
        // With no content type, the Content-Type header field is left unset.
        if (contentType_ != null)
        {
            String typeValue = contentType_.toString();
            this.a = (typeValue != null) ? new BasicHeader(
                "Content-Type", typeValue) : null;
        }
    }

    @Override
    public boolean h()
    {
        return true;
    }

    @Override
    public boolean f()
    {
        return false;
    }

    @Override
    public long c()
    {
        // This is the encoded byte count, which can exceed the character count for multi-byte
        // charsets.
        return this.content.length;
    }

    @Override
    public InputStream i()
    {
        // Every call gets its own stream, so each read starts again at byte 0.
        return new ByteArrayInputStream(this.content);
    }

    @Override
    public void a(final OutputStream outstream) throws IOException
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
