package auth;

import tasks.PendingResult;

import java.io.IOException;

public interface TokenProvider {

    PendingResult<String> fetchToken();

    void clearToken();

    void persistToken() throws IOException;

    String getToken();

}
