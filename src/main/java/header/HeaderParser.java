package header;

import com.elvalio.http.ParseException;
import com.elvalio.http.util.CharArrayBuffer;

import app.http.core.HeaderElement;

/**
 * An interface for parsing header.
 */
public interface HeaderParser {

    /**
     * Parses a header from the given buffer.
     * 
     * @param buffer
     *            a buffer holding the header to parse
     * @param cursor
     *            the cursor within the buffer
     * 
     * @return the parsed header element
     * 
     * @throws ParseException
     *             in case of a parse error
     */
    HeaderElement parseHeader(CharArrayBuffer buffer, BufferCursor cursor) throws ParseException;

}
