package cookie;

import app.http.core.HeaderWithElements;

import com.elvalio.http.cookie.MalformedCookieException;

import java.util.List;

/**
 * Parses headers into cookies for an origin, validates and matches cookies, and formats cookies
 * back into headers.
 */
public interface CookieSpec {

    int getVersion();

    HeaderWithElements getHeader();

    List<Cookie> parse(HeaderWithElements header, CookieOrigin origin) throws MalformedCookieException;

    void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException;

    boolean match(Cookie cookie, CookieOrigin origin);

    List<HeaderWithElements> formatCookies(List<Cookie> cookies);

}
