/*
 * Binds a host and a nullable session id, then passes both with the call's buffer to
 * TLS.Handshake.ClientHello and returns its byte array.
 */
package info.galranix.asynk.http.client

import java.nio.ByteBuffer

internal class ClientHelloSessionWriter(
  private val host: String,
  private val sessionId: ByteArray?
): (ByteBuffer) -> ByteArray {
  override fun invoke(buffer: ByteBuffer): ByteArray {
    return TLS.Handshake.ClientHello(host, sessionId, buffer)
  }
}
