package cookie;

import org.apache.http.params.HttpParams;

/**
 * Factory for custom {@link CookieSpec} implementations.
 */
@Deprecated
public interface CookieSpecFactory {

    /**
     * Builds a spec from HTTP parameters; RegistryCookieSpecProvider passes the request's params.
     */
    CookieSpec create(HttpParams params);

}
