/*
 * Holds a cipher suite, master secret and a separate buffer, then passes all three with the output
 * buffer given at call time to TLS.Handshake.ClientFinished.
 */
package info.galranix.asynk.http.client

import java.nio.ByteBuffer

internal class ClientFinishedWriter(
  private val cipherSuite: TLS.CipherSuite,
  private val masterSecret: ByteArray,
  private val buffer: ByteBuffer,
) : (ByteBuffer) -> Unit {
  override fun invoke(output: ByteBuffer) {
    TLS.Handshake.ClientFinished(cipherSuite, masterSecret, buffer, output)
  }
}
