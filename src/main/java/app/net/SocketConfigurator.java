/*
 * Applies HTTP parameter values to a raw Socket's TCP options. configureSocket reads no-delay,
 * read timeout and linger from HttpParams and sets them on the socket. Each lookup falls back to a
 * default when the parameter is absent.
 */
package app.net;

import com.google.android.gms.measurement.internal.j0_2;
import com.elvalio.commons.logging.impl.Jdk14Logger;

import net.welbedor.SchemeRegistry;

import app.http.params.HttpConnectionParams;
import app.http.params.HttpParams;
import app.logging.Logging;
import app.util.NotificationHelper;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

/**
 * Utility class to configure socket parameters.
 */
@Deprecated
public final class SocketConfigurator {
	public final Jdk14Logger logger;
	/**
	 * The scheme registry.
	 */
	public final SchemeRegistry connectionFactory;
	public final j0_2 measurement;

	/**
	 * Instantiates the socket configurator.
	 * 
	 * @param connectionFactory the connection factory.
	 */
	public SocketConfigurator(SchemeRegistry connectionFactory) {
		PrintStream stream = Logging.stream;
		this.logger = new Jdk14Logger(SocketConfigurator.class.getName());
		this.connectionFactory = connectionFactory;
		measurement = new j0_2();
	}

	public void configureSocket(Socket socket, HttpParams params) throws IOException {
		
		// params is checked before any socket option is touched.
		NotificationHelper.checkNotNull(params, "HTTP parameters");
		// Nagle's algorithm is disabled unless "http.tcp.nodelay" is explicitly set to false.
		socket.setTcpNoDelay(params.getBooleanParameter("http.tcp.nodelay", true));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		// The default of -1 leaves linger untouched. A value of 0 calls setSoLinger(false, 0),
		// which turns linger off. A value of 5 enables linger with a 5-second timeout.
		int linger = params.getIntParameter("http.socket.linger", -1);
		if (linger >= 0)
			socket.setSoLinger(linger > 0, linger);
	}
}
