package http.body;

import org.apache.http.entity.ContentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.Args;

/**
 * A binary file body for the multipart entity.
 */
public final class FileContentBody extends AbstractContentBody {

    public final File file;

    public final String filename;

    /**
     * @param file the file to be used in the entity
     * @param contentType content type to use
     * @param filename the filename to be used in the entity. If {@code null}, the name
     *        of the file is used.
     */
    public FileContentBody(
            final File file, final ContentType contentType, final String filename) {
        super(contentType);
        this.file = file;
        this.filename = filename != null ? filename : file.getName();
    }

    /**
     * @param file the file to be used within this body. The content type is
     * {@link ContentType#DEFAULT_BINARY} and the filename is the name of the file.
     */
    public FileContentBody(final File file) {
        this(file, ContentType.DEFAULT_BINARY, null);
    }

    @Override
    public final String getFilename() {
        return this.filename;
    }

    @Override
    public final long getContentLength() {
        return this.file.length();
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        Args.notNull(out, "Output stream");
        final InputStream in = new FileInputStream(this.file);
        try {
            final byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public final String getTransferEncoding() {
        return "binary";
    }

}
