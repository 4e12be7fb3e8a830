package httpauth;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * This interface represents an abstract cookie store. Cookie store
 * can be used to store cookies obtained during the http exchange and to
 * obtain cookies for an outgoing http call.
 *
 */

public interface CookieStore {

    void addCookie(Cookie cookie);

    /**
     * Returns the stored cookies. clearExpired takes its cutoff as an explicit date.
     */
    List<Cookie> getCookies();

    boolean clearExpired(Date date);

}
