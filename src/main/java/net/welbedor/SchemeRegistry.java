/*
 * Concurrent map from scheme name to Scheme, whose lookup throws instead of returning null.
 */
package net.welbedor;

import org.apache.http.util.Args;

import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public final class SchemeRegistry {

    public final ConcurrentHashMap<String, Scheme> schemes = new ConcurrentHashMap<>();

    public final Scheme getScheme(String name) {
        // A null name is rejected before the map is consulted.
        Args.notNull(name, "Scheme name");
        Scheme scheme = schemes.get(name);
        if (scheme == null)
            throw new IllegalStateException("Scheme '" + name + "' not registered.");
        else
            return scheme;
    }
}
