/*
 * Defines how a prepared request is sent; the timeout bounds everything Request.request does for
 * it.
 */
package info.galranix.asynk.http.client

import info.galranix.asynk.http.*
import kotlinx.coroutines.withTimeout
import java.nio.ByteBuffer

interface RequestDefinition {
  /**
   * Follows redirects by default.
   */
  suspend fun send(timeoutMillis: Long, buffer: ByteBuffer) = send(true, timeoutMillis, buffer)
  suspend fun send(followRedirect: Boolean, timeoutMillis: Long, buffer: ByteBuffer): Request.Response
}

class RequestDefinitionWithBody internal constructor(
  private val method: Method, private val url: String, private val headers: Headers, private val body: Body
): RequestDefinition {
  /**
   * Exceeding timeoutMillis throws TimeoutCancellationException.
   */
  override suspend fun send(followRedirect: Boolean, timeoutMillis: Long, buffer: ByteBuffer) = withTimeout(timeoutMillis) {
    Request.request(method, url, headers, body, followRedirect, buffer)
  }
}
