/*
 * Contract for a scheme socket factory that also builds a socket layered over an existing socket,
 * host and port.
 */
package net.welbedor;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

@Deprecated
public interface LayeredSocketFactory extends SchemeSocketFactory {

    Socket createLayeredSocket(Socket paramSocket, String paramString, int paramInt)
            throws IOException,
            UnknownHostException;
}
