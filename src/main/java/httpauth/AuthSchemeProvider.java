/*
 * Declares a factory that builds an AuthScheme from a given HttpContext.
 */
package httpauth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.protocol.HttpContext;

public interface AuthSchemeProvider {

    AuthScheme create(final HttpContext params);

}
