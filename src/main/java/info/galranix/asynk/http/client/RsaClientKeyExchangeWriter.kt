/*
 * Binds a cipher suite and certificate bytes, then passes both with the call's buffer to
 * TLS.Handshake.RSAClientKeyExchange and returns its byte array.
 */
package info.galranix.asynk.http.client

import java.nio.ByteBuffer

internal class RsaClientKeyExchangeWriter(
  private val cipherSuite: TLS.CipherSuite,
  private val certificate: ByteArray,
): (ByteBuffer) -> ByteArray {
  override fun invoke(buffer: ByteBuffer): ByteArray {
    return TLS.Handshake.RSAClientKeyExchange(cipherSuite, certificate, buffer)
  }
}
