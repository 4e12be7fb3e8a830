/*
 * Defers choosing a TlsSocketAdapter until the factory matches a socket. The first adapter it
 * creates is cached and returned for every later call, whichever socket is passed. Before that,
 * protocol configuration does nothing and the selected protocol is null.
 */
package app.tls

import javax.net.ssl.SSLSocket

import okhttp3.Protocol

class DelegatingSocketAdapter(private val socketAdapterFactory: SocketAdapterFactory) : TlsSocketAdapter {

    private var delegate: TlsSocketAdapter? = null

    /**
     * Synchronized so that concurrent callers create at most one delegate. Once a delegate is set,
     * the factory is not asked again.
     */
    @Synchronized
    fun findSocketAdapter(socket: SSLSocket): TlsSocketAdapter? {
        if (delegate == null && socketAdapterFactory.matchesSocket(socket)) {
            delegate = socketAdapterFactory.createSocketAdapter(socket)
        }

        return delegate
    }

    /**
     * Always reports available, because whether a socket is handled is decided per socket by the
     * factory.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    override fun isSupportedSocket(socket: SSLSocket): Boolean {
        return socketAdapterFactory.matchesSocket(socket)
    }

    override fun configureProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        findSocketAdapter(sslSocket)?.run {
            configureProtocols(sslSocket, hostname, protocols)
        }
    }

    override fun getSelectedProtocol(socket: SSLSocket): String? {
        return findSocketAdapter(socket)?.getSelectedProtocol(socket)
    }

    interface SocketAdapterFactory {
        fun matchesSocket(sslSocket: SSLSocket): Boolean

        fun createSocketAdapter(sslSocket: SSLSocket): TlsSocketAdapter
    }
}
