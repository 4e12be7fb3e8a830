/*
 * Contract that Scheme relies on: create a socket from HTTP params, connect a socket using two
 * socket addresses and params, and report whether a socket is secure.
 */
package net.welbedor;

import org.apache.http.params.HttpParams;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

@Deprecated
public interface SchemeSocketFactory {

    /**
     * Declares ConnectTimeoutException, so an implementation can report a connect timeout apart
     * from other IOExceptions.
     */
    Socket connectSocket(Socket paramSocket, InetSocketAddress paramInetSocketAddress1,
            InetSocketAddress paramInetSocketAddress2, HttpParams paramHttpParams)
            throws IOException,
            UnknownHostException,
            ConnectTimeoutException;

    Socket createSocket(HttpParams paramHttpParams)
            throws IOException;

    boolean isSecure(Socket paramSocket)
            throws IllegalArgumentException;
}
