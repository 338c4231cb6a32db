/*
 * Singleton function value that hands a ByteBuffer to TLS.Handshake.ClientChangeCipherSpec and
 * returns nothing.
 */
package info.galranix.asynk.http.client

import java.nio.ByteBuffer

internal object ClientChangeCipherSpecWriter: (ByteBuffer) -> Unit {
  override fun invoke(buffer: ByteBuffer) {
    TLS.Handshake.ClientChangeCipherSpec(buffer)
  }
}
