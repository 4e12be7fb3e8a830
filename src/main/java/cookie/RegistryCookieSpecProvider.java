package cookie;

import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;

import java.util.Locale;

/**
 * Provides the {@link CookieSpec} registered under a name in a {@link CookieSpecRegistry}.
 */
public final class RegistryCookieSpecProvider implements CookieSpecProvider {

    public final CookieSpecRegistry registry;
    public final String name;

    public RegistryCookieSpecProvider(final CookieSpecRegistry registry, final String name) {
        super();
        this.registry = registry;
        this.name = name;
    }

    @Override
    public final CookieSpec create(final HttpContext context) {
        // The context must be a BasicHttpContext whose "http.request" attribute is an HttpRequest,
        // or the casts throw ClassCastException.
        HttpMessage request = (HttpRequest) ((BasicHttpContext) context).getAttribute("http.request");
        HttpParams params = request.getParams();
        Args.notNull(name, "Name");
        // Lookup key is lower-cased with the same locale as register, so names match regardless of
        // case.
        CookieSpecFactory factory = registry.registeredSpecs.get(name.toLowerCase(Locale.ENGLISH));
        // An unregistered name fails here, when a spec is created, not when the provider is built.
        if (factory == null) {
            throw new IllegalStateException("Unsupported cookie spec: " + name);
        }
        return factory.create(params);
    }

}
