package entity;

import org.apache.http.Header;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body built by {@link multipart.MultipartBuilder} (an HttpEntity under the app's name).
 */
public interface RequestEntity {

    long getContentLength();

    Header getContentType();

    void writeTo(OutputStream out) throws IOException;
}
