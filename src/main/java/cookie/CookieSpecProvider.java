package cookie;

import org.apache.http.protocol.HttpContext;

/**
 * Factory for custom {@link CookieSpec} implementations.
 */
public interface CookieSpecProvider {

    /**
     * Builds a spec from the given execution context.
     */
    CookieSpec create(HttpContext context);

}
