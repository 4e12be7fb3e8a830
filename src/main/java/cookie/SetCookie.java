/*
 * Setters for the standard cookie attributes, so a parser can build a cookie step by step before
 * it is read through Cookie.
 */
package cookie;

import org.apache.http.cookie.Cookie;

import java.util.Date;

/**
 * Mutable form of a {@link Cookie}.
 */
public interface SetCookie extends Cookie {

    void setComment(String comment);

    void setExpiryDate (Date expiryDate);

    void setDomain(String domain);

    void setPath(String path);

    void setSecure(boolean secure);

    void setVersion(int version);

}
