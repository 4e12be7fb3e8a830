package httpauth;

import com.elvalio.http.HttpHost;
import com.elvalio.http.auth.MalformedChallengeException;

import java.util.Map;
import java.util.Queue;

import app.http.core.HeaderWithElements;
import app.http.core.HttpResponse;

import app.http.protocol.HttpContext;

import app.http.auth.AuthOption;
import app.http.auth.AuthState;

/**
 * Covers one challenge cycle: detect the challenge, parse it, choose options, then record success
 * or drop the host's state.
 */
public interface AuthenticationHandler {

    boolean isAuthenticationRequested(final HttpResponse response);

    Map getChallenges(
            final HttpResponse response)
            throws MalformedChallengeException;

    /**
     * Receives the parsed challenges plus the host and context, and returns the AuthOptions to try
     * as a Queue.
     */
    Queue<AuthOption> select(
            final Map<String, HeaderWithElements> challenges,
            final HttpHost authhost,
            final HttpResponse response,
            final HttpContext context) throws MalformedChallengeException;

    void authSucceeded(HttpHost host, AuthState authState, HttpContext context);

    void invalidate(HttpHost host, HttpContext context);

}
