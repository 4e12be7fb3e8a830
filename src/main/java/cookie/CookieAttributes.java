package cookie;

import org.apache.http.cookie.Cookie;

/**
 * Extended interface for {@link Cookie} implementations that can define
 * custom cookie attributes.
 */
public interface CookieAttributes extends Cookie {

        /**
         * Returns {@code true} if a cookie contains the given attribute.
         *
         * @param name attribute name.
         */
        boolean containsAttribute(String name);

        /**
         * Returns a cookie attribute by name.
         *
         * @param name attribute name.
         * @return attribute value.
         */
        String getAttribute(String name);

}
