/*
 * Self-typed builder base: header() appends a pair, keeping duplicates, and returns the subclass
 * through that() so calls chain.
 */
package info.galranix.asynk.http.client

import info.galranix.asynk.http.Headers

abstract class HeadersDefinition<T : HeadersDefinition<T>> {
  internal val headers = Headers()
  internal abstract fun that(): T
  fun header(name: String, value: String): T = that().also { headers.add(name, value) }
}
