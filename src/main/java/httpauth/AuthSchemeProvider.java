package httpauth;

import app.http.auth.AuthScheme;
import app.http.auth.AuthSchemeParams;

public interface AuthSchemeProvider {

    /**
     * Builds a new AuthScheme from the given params.
     */
    AuthScheme create(final AuthSchemeParams params);

}
