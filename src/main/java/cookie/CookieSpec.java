/*
 * Contract for a cookie specification: it parses a header into cookies for an origin, validates
 * and matches cookies against an origin, and formats cookies back into headers.
 */
package cookie;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.MalformedCookieException;

import java.util.List;

public interface CookieSpec {

    int getVersion();

    Header getHeader();

    List<Cookie> parse(Header header, CookieOrigin origin) throws MalformedCookieException;

    void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException;

    boolean match(Cookie cookie, CookieOrigin origin);

    List<Header> formatCookies(List<Cookie> cookies);

}
