/*
 * A fluent builder over one MultipartEntityBuilder. Each add call appends a text or file part and
 * returns this, and buildBody or build turns the parts into a MultipartBody.
 */
package multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.nio.charset.Charset;

import entity.RequestEntity;

/**
 * Builds multipart/form-data bodies: httpmime's MultipartEntityBuilder under the app's name.
 */
public final class MultipartBuilder {

    public final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    /**
     * Held here and applied to the builder only when the body is built, so setCharset may come
     * before or after the parts.
     */
    public Charset charset;

    public static MultipartBuilder create() {
        return new MultipartBuilder();
    }

    public MultipartBuilder setCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    public MultipartBuilder addText(String name, String text) {
        builder.addTextBody(name, text);
        return this;
    }

    public MultipartBuilder addTypedText(String name, String text, ContentType contentType) {
        builder.addTextBody(name, text, contentType);
        return this;
    }

    public MultipartBuilder addFile(String name, File file) {
        builder.addBinaryBody(name, file);
        return this;
    }

    public MultipartBody buildBody() {
        return new MultipartBody(builder.setCharset(charset).build());
    }

    /**
     * Returns the same body as buildBody, typed as the RequestEntity interface.
     */
    public RequestEntity build() {
        return buildBody();
    }
}
