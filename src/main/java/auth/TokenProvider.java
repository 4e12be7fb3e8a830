/*
 * Declares operations to fetch, clear, persist and read a token.
 */
package auth;

import tasks.Task;

import java.io.IOException;

public interface TokenProvider {

    Task<String> fetchToken();

    void clearToken();

    void persistToken() throws IOException;

    String getToken();

}
