/*
 * Per-attribute cookie hook: parse sets an attribute value on a mutable cookie, while validate and
 * match check a cookie against its origin.
 */
package cookie;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.MalformedCookieException;

public interface CookieAttributeHandler {

    void parse(SetCookie cookie, String value) throws MalformedCookieException;

    void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException;

    boolean match(Cookie cookie, CookieOrigin origin);

}
