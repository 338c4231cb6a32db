/*
 * Builds a request whose method allows a body: each body overload returns a
 * RequestDefinitionWithBody that copies the method, url and headers gathered so far. Sending
 * without a body calls Request.request with a null body inside a coroutine timeout.
 */
@file:Suppress("WRONG_ANNOTATION_TARGET")

package info.galranix.asynk.http.client

import info.galranix.asynk.http.Method
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.ByteBuffer

class UrlDefinitionBodyAllowed @JvmSynthetic internal constructor(
  method: Method,
  url: String
): UrlDefinition<UrlDefinitionBodyAllowed>(method, url), RequestDefinition {

  /**
   * Returns this builder as UrlDefinitionBodyAllowed, the type argument passed to UrlDefinition.
   */
  override fun that() = this

  fun body(file: File) = RequestDefinitionWithBody(method, url, headers, Body.from(file))
  fun body(file: File, mediaType: String) = RequestDefinitionWithBody(method, url, headers, Body.from(file, mediaType))
  fun body(bytes: ByteArray, mediaType: String = "application/octet-stream") = RequestDefinitionWithBody(method, url, headers, Body.from(bytes, mediaType))
  fun body(text: String, mediaType: String = "text/plain") = RequestDefinitionWithBody(method, url, headers, Body.from(text, mediaType))
  fun <T : Body> body(body: T) = RequestDefinitionWithBody(method, url, headers, body)

  /**
   * Redirects are always followed; withTimeout cancels the call and throws once timeoutMillis
   * elapses.
   */
  override suspend fun send(timeoutMillis: Long, buffer: ByteBuffer) = withTimeout(timeoutMillis) {
    Request.request(method, url, headers, null, true, buffer)
  }

  override suspend fun send(followRedirect: Boolean, timeoutMillis: Long, buffer: ByteBuffer) = withTimeout(timeoutMillis) {
    Request.request(method, url, headers, null, followRedirect, buffer)
  }

}
