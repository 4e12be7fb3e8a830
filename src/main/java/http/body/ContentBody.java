package http.body;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The content of one part of a multipart HTTP entity.
 */
public interface ContentBody {

    /**
     * Obtains the Content-Transfer-Encoding for this content body.
     * @return the transfer encoding
     */
    String getTransferEncoding();

    /**
     * Obtains the filename for this content body.
     * @return filename
     */
    String getFilename();

    /**
     * Returns the length of the content.
     * @return the content length
     */
    long getContentLength();

    /**
     * Writes the data to the given output stream.
     *
     * @param out The stream to write the data to.
     * @throws java.io.IOException Writing to {@code out} failed.
     */
    void writeTo(OutputStream out) throws IOException;

}
