/*
 * Carries a fixed set of per-request HTTP settings (proxy, local address, redirect,
 * authentication, timeout and compression options) as public final fields set once by the full
 * constructor. The no-argument constructor and the shared DEFAULT instance both delegate to that
 * constructor with different values, toString renders most fields for logging, and clone yields a
 * shallow copy.
 */
package app.http;

import org.apache.http.HttpHost;

import java.net.InetAddress;
import java.util.Collection;

/**
 * holds the information needs to be configured for
 * the request about how to obey the HTTP protocol in details
 */
public final class RequestConfig implements Cloneable {
    public final boolean expectContinueEnabled;
    public final HttpHost proxy;
    public final InetAddress localAddress;
    public final boolean staleConnectionCheckEnabled;
    public final String cookieSpec;
    public final boolean redirectsEnabled;
    public final boolean relativeRedirectsAllowed;
    public final boolean circularRedirectsAllowed;
    /**
     * Upper bound on redirects; DEFAULT sets it to 50 and the no-argument constructor to 0.
     */
    public final int maxRedirects;
    public final boolean authenticationEnabled;
    /**
     * Both scheme collections are kept by reference as passed in and may be null, as they are in
     * DEFAULT and in the no-argument constructor.
     */
    public final Collection<String> targetPreferredAuthSchemes;
    public final Collection<String> proxyPreferredAuthSchemes;
    /**
     * The three timeouts are plain ints with no range check; DEFAULT passes -1 for each while the
     * no-argument constructor passes 0, so the two starting points differ here.
     */
    public final int connectionRequestTimeout;
    public final int connectTimeout;
    public final int socketTimeout;
    public final boolean contentCompressionEnabled;

    /**
     * Shared instance with redirects and relative redirects enabled, circular redirects
     * disallowed, at most 50 redirects, authentication and compression on, and every timeout at
     * -1.
     */
    public static final RequestConfig DEFAULT = new RequestConfig(
            false,
            null,
            null,
            false,
            (String) null,
            true,
            true,
            false,
            50,
            true,
            null,
            null,
            -1,
            -1,
            -1,
            true);

    /**
     * Builds a bracketed, comma-separated name=value list in which null references print as
     * "null"; staleConnectionCheckEnabled is not among the appended fields.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append("expectContinueEnabled=").append(this.expectContinueEnabled).append(", proxy=").append(this.proxy).append(", localAddress=").append(this.localAddress).append(", cookieSpec=").append(this.cookieSpec).append(", redirectsEnabled=").append(this.redirectsEnabled).append(", relativeRedirectsAllowed=").append(this.relativeRedirectsAllowed).append(", maxRedirects=").append(this.maxRedirects).append(", circularRedirectsAllowed=").append(this.circularRedirectsAllowed).append(", authenticationEnabled=").append(this.authenticationEnabled).append(", targetPreferredAuthSchemes=").append(this.targetPreferredAuthSchemes).append(", proxyPreferredAuthSchemes=").append(this.proxyPreferredAuthSchemes).append(", connectionRequestTimeout=").append(this.connectionRequestTimeout).append(", connectTimeout=").append(this.connectTimeout).append(", socketTimeout=").append(this.socketTimeout).append(", contentCompressionEnabled=").append(this.contentCompressionEnabled).append("]");
        return builder.toString();
    }

    /**
     * Unlike DEFAULT, this disables redirects and authentication, allows 0 redirects and sets
     * every timeout to 0; contentCompressionEnabled is the only boolean left true.
     */
    public RequestConfig() {
        this(false,
                null,
                null,
                false,
                (String) null,
                false,
                false,
                false,
                0,
                false,
                null,
                null,
                0,
                0,
                0,
                true);
    }


    /**
     * Assigns each argument directly to its field without validation, so mutable arguments such as
     * the collections stay shared with the caller.
     */
    public RequestConfig(boolean expectContinueEnabled, HttpHost proxy, InetAddress localAddress, boolean staleConnectionCheckEnabled, String cookieSpec, boolean redirectsEnabled, boolean relativeRedirectsAllowed, boolean circularRedirectsAllowed, int maxRedirects, boolean authenticationEnabled, Collection<String> targetPreferredAuthSchemes, Collection<String> proxyPreferredAuthSchemes, int connectionRequestTimeout, int connectTimeout, int socketTimeout, boolean contentCompressionEnabled) {
        this.expectContinueEnabled = expectContinueEnabled;
        this.proxy = proxy;
        this.localAddress = localAddress;
        this.staleConnectionCheckEnabled = staleConnectionCheckEnabled;
        this.cookieSpec = cookieSpec;
        this.redirectsEnabled = redirectsEnabled;
        this.relativeRedirectsAllowed = relativeRedirectsAllowed;
        this.circularRedirectsAllowed = circularRedirectsAllowed;
        this.maxRedirects = maxRedirects;
        this.authenticationEnabled = authenticationEnabled;
        this.targetPreferredAuthSchemes = targetPreferredAuthSchemes;
        this.proxyPreferredAuthSchemes = proxyPreferredAuthSchemes;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.contentCompressionEnabled = contentCompressionEnabled;
    }

    /**
     * Object.clone copies field values, so the clone shares the proxy, address and collections;
     * implementing Cloneable keeps super.clone from throwing CloneNotSupportedException.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (RequestConfig) super.clone();
    }
}
