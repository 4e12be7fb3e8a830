/*
 * Lets a LegacyLayeredSocketFactory be used where a LayeredSocketFactory is expected. Every method
 * passes its arguments unchanged to the wrapped delegate and returns its result, so results and
 * exceptions are the delegate's own. Scheme creates one of these when it is handed a legacy
 * factory.
 */
package net.welbedor;

import org.apache.http.params.HttpParams;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

@Deprecated
public final class LayeredSocketFactoryAdapter implements LayeredSocketFactory {

    public final LegacyLayeredSocketFactory delegate;

    /**
     * The delegate is not null-checked; a null delegate fails on the first forwarded call.
     */
    public LayeredSocketFactoryAdapter(LegacyLayeredSocketFactory legacylayeredsocketfactory) {
        delegate = legacylayeredsocketfactory;
    }

    @Override
    public final Socket connectSocket(Socket socket, InetSocketAddress inetsocketaddress,
            InetSocketAddress inetsocketaddress1, HttpParams httpparams)
            throws IOException,
            UnknownHostException,
            ConnectTimeoutException {
        return delegate.connectSocket(socket, inetsocketaddress, inetsocketaddress1, httpparams);
    }

    @Override
    public final Socket createSocket(HttpParams httpparams)
            throws IOException {
        return delegate.createSocket(httpparams);
    }

    @Override
    public final Socket createLayeredSocket(Socket socket, String s, int i)
            throws IOException, UnknownHostException {
        return delegate.createLayeredSocket(socket, s, i);
    }

    @Override
    public final boolean isSecure(Socket socket)
            throws IllegalArgumentException {
        return delegate.isSecure(socket);
    }
}
