package header;

import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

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
    HeaderElement parseHeader(CharArrayBuffer buffer, ParserCursor cursor) throws ParseException;

}
