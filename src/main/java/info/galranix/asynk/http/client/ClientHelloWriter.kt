/*
 * Binds only a host and calls TLS.Handshake.ClientHello with a null session id, returning its
 * bytes.
 */
package info.galranix.asynk.http.client

import java.nio.ByteBuffer

internal class ClientHelloWriter(private val host: String): (ByteBuffer) -> ByteArray {
  override fun invoke(buffer: ByteBuffer): ByteArray {
    return TLS.Handshake.ClientHello(host, null, buffer)
  }
}
