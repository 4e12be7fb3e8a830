/*
 * Declares a store of AuthState objects keyed by HttpHost: put writes one, get reads it back and
 * remove drops it.
 */
package httpauth;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthState;

/**
 * Caches authentication data per host.
 */
public interface AuthCache {

	public void put(HttpHost host, AuthState authState);

    public AuthState get(HttpHost host);

    public void remove(HttpHost host);

}
