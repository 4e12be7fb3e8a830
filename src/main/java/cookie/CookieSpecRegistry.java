/*
 * Maps lowercased names to cookie spec factories. lookup returns a provider that resolves the name
 * only when create is called, and create throws if no factory is registered under that name.
 */
package cookie;

import org.apache.http.config.Lookup;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of {@link CookieSpec} implementations.
 */
@Deprecated
public final class CookieSpecRegistry implements Lookup<CookieSpecProvider> {

    public final ConcurrentHashMap<String, CookieSpecFactory> registeredSpecs;

    public CookieSpecRegistry() {
        super();
        this.registeredSpecs = new ConcurrentHashMap<String, CookieSpecFactory>();
    }

    public final void register(final String name, final CookieSpecFactory factory) {
            // Registering the same name again, in any letter case, replaces the earlier factory; a
            // null name throws.
            this.registeredSpecs.put(name.toLowerCase(Locale.ENGLISH), factory);
    }

    @Override
    public final CookieSpecProvider lookup(String name) {
        return new RegistryCookieSpecProvider(this, name);
    }

}
