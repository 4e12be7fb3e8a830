/*
 * Binds a lowercased host name and a port to a socket factory and a derived secure flag. equals
 * and hashCode use only those three values, so the factory plays no part in identity. The
 * constructor wraps legacy layered factories in the adapter, and toString builds its text on first
 * use and caches it.
 */
package net.welbedor;

import org.apache.http.util.Args;
import org.apache.http.util.LangUtils;

import java.util.Locale;

@Deprecated
public final class Scheme {

    public final boolean              secure;
    public final SchemeSocketFactory  socketFactory;
    public final int                  port;
    public final String               hostname;
    public String                     description;

    public Scheme(String hostname, int port, SchemeSocketFactory socketfactory) {
        // Ports outside 1..65535 are rejected through Args.check, and a null hostname fails on
        // toLowerCase.
        Args.check((port > 0) && (port <= 65535), "Port is invalid");
        this.hostname = hostname.toLowerCase(Locale.ENGLISH);
        this.port = port;
        boolean flag;
        // A layered factory of either kind marks the scheme secure. Any other factory gives false,
        // even one whose isSecure would return true.
        if (socketfactory instanceof LayeredSocketFactory) {
            flag = true;
            this.socketFactory = socketfactory;
            secure = flag;
        } else if (socketfactory instanceof LegacyLayeredSocketFactory) {
            secure = true;
            this.socketFactory = new LayeredSocketFactoryAdapter(
                    (LegacyLayeredSocketFactory) socketfactory);
        } else {
            secure = false;
            this.socketFactory = socketfactory;
        }
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this)
            return true;
        if (object instanceof Scheme) {
            Scheme scheme;
            scheme = (Scheme) object;
            if (hostname.equals(scheme.hostname) && (port == scheme.port))
                return secure == scheme.secure;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int securePart = 1;
        // 629 = 17 * 37, the seed already combined with the port
        int seed = 629 + port;
        // Example: port 443 gives seed 1072. LangUtils folds in the hostname's hash as 37 * seed +
        // hash, the result is multiplied by 37, and 1 is added when secure.
        int hash = LangUtils.hashCode(seed, hostname);
        int scaled = 37 * hash;
        if (!secure)
            securePart = 0;
        return securePart + scaled;
    }

    @Override
    public final String toString() {
        if (description == null)
            description = hostname + ":" + Integer.toString(port);
        return description;
    }

}
