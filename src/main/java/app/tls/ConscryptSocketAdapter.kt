/*
 * Adapts Conscrypt-owned SSL sockets to TlsSocketAdapter. It turns on session tickets and sets
 * ALPN protocol names for those sockets, and it reads back the negotiated application protocol.
 * Sockets that Conscrypt does not own are left untouched.
 */
package app.tls

import javax.net.ssl.SSLSocket

import okhttp3.Protocol
import okhttp3.internal.platform.ConscryptPlatform
import okhttp3.internal.platform.Platform

import org.conscrypt.Conscrypt

internal class ConscryptSocketAdapter : TlsSocketAdapter {

    override fun isAvailable(): Boolean = ConscryptPlatform.isSupported

    override fun isSupportedSocket(socket: SSLSocket): Boolean = Conscrypt.isConscrypt(socket)


    /**
     * Any socket Conscrypt does not own yields null instead of reaching the Conscrypt call.
     */
    override fun getSelectedProtocol(socket: SSLSocket): String? =
            if (isSupportedSocket(socket)) Conscrypt.getApplicationProtocol(socket) else null


    override fun configureProtocols(socket: SSLSocket,
                                    hostname: String?,
                                    protocols: List<Protocol>) {
        if (isSupportedSocket(socket)) {
            Conscrypt.setUseSessionTickets(socket, true)
            // Platform.alpnProtocolNames turns the Protocol list into wire names, and Conscrypt
            // needs them as an array.
            val names = Platform.alpnProtocolNames(protocols).toTypedArray()
            Conscrypt.setApplicationProtocols(socket, names)
        }
    }

    companion object {

        /**
         * DelegatingSocketAdapter uses this factory to build the adapter lazily, and only when
         * Conscrypt is supported and owns the socket.
         */
        val FACTORY : DelegatingSocketAdapter.SocketAdapterFactory = object : DelegatingSocketAdapter.SocketAdapterFactory {
            override fun matchesSocket(socket: SSLSocket): Boolean =
                    ConscryptPlatform.isSupported && Conscrypt.isConscrypt(socket)

            override fun createSocketAdapter(socket: SSLSocket): TlsSocketAdapter {
                return ConscryptSocketAdapter()
            }

        }
    }
}
