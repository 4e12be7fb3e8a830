/*
 * Declares how redirects are handled: isRedirectRequested decides from the request and response
 * whether to follow, and getRedirect builds the next request to send.
 */
package httpauth;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public interface RedirectStrategy {

    boolean isRedirectRequested(HttpRequest request, HttpResponse response) throws ProtocolException;

    HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException;

}
