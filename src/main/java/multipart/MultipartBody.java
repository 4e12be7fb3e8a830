/*
 * Wraps a built httpmime entity as a RequestEntity. Length and content type are read once at
 * construction and returned from then on, while writeTo streams the wrapped entity on each call.
 */
package multipart;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;

import entity.RequestEntity;

/**
 * A built multipart/form-data body: httpmime's entity under the app's name.
 */
public final class MultipartBody implements RequestEntity {

    public final HttpEntity entity;
    public final long contentLength;
    public final Header contentType;

    public MultipartBody(HttpEntity entity) {
        this.entity = entity;
        // A negative length from the entity means its size is unknown; it is passed through as is.
        this.contentLength = entity.getContentLength();
        this.contentType = entity.getContentType();
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public Header getContentType() {
        return contentType;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        entity.writeTo(out);
    }
}
