/*
 * Holds where a cookie request came from: the host, port, path and secure flag. The values are
 * checked on construction and rendered by toString as a bracketed string.
 */
package cookie;

import org.apache.http.util.Args;
import org.apache.http.util.TextUtils;

import java.util.Locale;

/**
 * Cookie origin details.
 */
public final class CookieOrigin {
    public final String host;

    public final int port;

    public final String path;

    public final boolean secure;

    public CookieOrigin(final String host, int port, final String path, boolean secure) {
        super();
        Args.notBlank(host, "Host");
        Args.notNegative(port, "Port");
        Args.notNull(path, "Path");
        // A blank host, a negative port or a null path throws IllegalArgumentException above. The
        // host is lowercased with the root locale, so comparisons do not depend on the device
        // locale.
        this.host = host.toLowerCase(Locale.ROOT);
        this.port = port;
        // A blank path falls back to the root path
        if (!TextUtils.isBlank(path)) {
            this.path = path;
        } else {
            this.path = "/";
        }
        this.secure = secure;
    }

    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        // Example: secure, host "a", port 443 and path "/x" give "[(secure)a:443/x]".
        if (this.secure) {
            buffer.append("(secure)");
        }
        buffer.append(this.host);
        buffer.append(':');
        buffer.append(Integer.toString(this.port));
        buffer.append(this.path);
        buffer.append(']');
        return buffer.toString();
    }

}
