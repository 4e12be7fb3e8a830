/*
 * Declares the steps for answering an HTTP authentication challenge. A handler detects that a
 * response asks for authentication, extracts its challenges, and picks a queue of AuthOption
 * candidates for a host from them. It then records a success for that host or invalidates it.
 */
package httpauth;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthOption;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.protocol.HttpContext;

import java.util.Map;
import java.util.Queue;

public interface AuthenticationHandler {

    boolean isAuthenticationRequested(final HttpResponse response);

    Map getChallenges(
            final HttpResponse response)
            throws MalformedChallengeException;

    Queue<AuthOption> select(
            final Map<String, Header> challenges,
            final HttpHost authhost,
            final HttpResponse response,
            final HttpContext context) throws MalformedChallengeException;

    void authSucceeded(HttpHost host, AuthState authState, HttpContext context);

    void invalidate(HttpHost host, HttpContext context);

}
