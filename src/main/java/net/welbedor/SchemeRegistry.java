package net.welbedor;

import util.NotificationHelper;

import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public final class SchemeRegistry {

    public final ConcurrentHashMap<String, Scheme> schemes = new ConcurrentHashMap<>();

    public final Scheme getScheme(String name) {
        NotificationHelper.checkNotNull(name, "Scheme name");
        Scheme scheme = schemes.get(name);
        if (scheme == null)
            throw new IllegalStateException("Scheme '" + name + "' not registered.");
        else
            return scheme;
    }
}
