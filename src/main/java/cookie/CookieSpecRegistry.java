package cookie;

import factory.AttributeFactory;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of {@link CookieSpec} implementations.
 */
@Deprecated
public final class CookieSpecRegistry implements AttributeFactory {

    public final ConcurrentHashMap<String, CookieSpecFactory> registeredSpecs;

    public CookieSpecRegistry() {
        super();
        this.registeredSpecs = new ConcurrentHashMap<String, CookieSpecFactory>();
    }

    public final void register(final String name, final CookieSpecFactory factory) {
            // Names are stored lower-cased, so registering "Best" after "best" replaces it; a null
            // name or factory throws.
            this.registeredSpecs.put(name.toLowerCase(Locale.ENGLISH), factory);
    }

    /**
     * Returns a provider bound to this registry; the name is looked up only when create is called
     * on it.
     */
    @Override
    public final Object create(String name) {
        return new RegistryCookieSpecProvider(this, name);
    }

}
