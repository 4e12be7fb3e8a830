/*
 * Adapter over SSL sockets that reports availability and socket support, sets protocols for a
 * hostname and reads back the selected protocol.
 */
package app.tls;

import java.util.List;

import javax.net.ssl.SSLSocket;

import okhttp3.Protocol;

public interface TlsSocketAdapter {

	boolean isSupportedSocket(SSLSocket sslSocket);

	void configureProtocols(SSLSocket sslSocket, String hostname, List<? extends Protocol> protocols);

	String getSelectedProtocol(SSLSocket sslSocket);

	boolean isAvailable();
}
