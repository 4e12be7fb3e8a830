package httpauth;

import com.elvalio.http.ProtocolException;

import app.http.core.HttpRequest;
import app.http.core.HttpResponse;

import app.http.protocol.HttpContext;

import app.http.client.RedirectRequest;

public interface RedirectStrategy {

    /**
     * Both methods see the same request and response. Either may throw ProtocolException.
     */
    boolean isRedirectRequested(HttpRequest request, HttpResponse response) throws ProtocolException;

    RedirectRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException;

}
