/*
 * Parses an http or https URL into host, port and path, then passes the request to one of two
 * Requester implementations chosen by scheme. The redirect-following overload calls the
 * single-shot overload in a loop. On each hop it resolves the Location header against the current
 * URL through absolute. The single-shot overload clears the caller's buffer before every attempt.
 */
package info.galranix.asynk.http.client

import info.galranix.asynk.http.Headers
import info.galranix.asynk.http.Method
import java.nio.ByteBuffer

object Request {

  class Response(val status: Int, val headers: Headers, val body: ByteBuffer)

  internal interface Requester {
    suspend fun <T: Body> request(method: Method, host: String, port: Int, pathWithQueryAndFragment: String, headers: Headers, body: T?, buffer: ByteBuffer): Response
  }

  class InvalidUrlException: RuntimeException()

  fun post(url: String) = UrlDefinitionBodyAllowed(Method.POST, url)
  fun put(url: String) = UrlDefinitionBodyAllowed(Method.PUT, url)
  fun patch(url: String) = UrlDefinitionBodyAllowed(Method.PATCH, url)

  /**
   * Follows at most 20 hops and resends the same method, headers and body each time. A 301, 302,
   * 303, 307 or 308 with a Location header moves to the resolved URL. Any other status, or a
   * redirect without Location, returns that response. If 20 responses all redirect, error throws
   * IllegalStateException.
   */
  internal suspend fun <T: Body> request(method: Method, url: String, headers: Headers, body: T?,
                                         followRedirect: Boolean, buffer: ByteBuffer,
                                         insecureRequester: Requester = InsecureRequest,
                                         secureRequester: Requester = SecureRequest): Response {
    if (!followRedirect) return request(
      method, url, headers, body, buffer, insecureRequester, secureRequester)
    var redirectUrl = url
    repeat(20) {
      val response = request(method, redirectUrl, headers, body, buffer, insecureRequester, secureRequester)
      val newUrl = when (response.status) {
        301, 302, 303, 307, 308 -> absolute(redirectUrl, response.headers.value("Location"))
        else -> null
      }
      if (newUrl == null) return response
      redirectUrl = newUrl
    }
    error("Too many redirects")
  }

  private fun absolute(base: String?, redirect: String?): String? {
    if (base == null || redirect == null) return null
    if (redirect.startsWith("http://") || redirect.startsWith("https://")) return redirect
    if (redirect.startsWith("//")) {
      val ix = base.indexOf("/")
      return base.substring(0, ix) + redirect
    }
    // Searching from index 8 skips the "//" of either scheme.
    val startIx = 8
    var queryIx = base.indexOf('?', startIx)
    if (queryIx == -1) {
      queryIx = base.indexOf('#', startIx)
      if (queryIx == -1) queryIx = base.length
    }
    // An absolute path replaces everything in base from its first path slash, or from its query
    // start if there is no path.
    if (redirect.startsWith("/")) {
      var ix = base.indexOf('/', startIx)
      if (ix == -1 || ix > queryIx) ix = queryIx
      return base.substring(0, ix) + redirect
    }
    val bare = base.substring(0, queryIx)
    if (bare.endsWith("/")) return bare + redirect
    var ix = base.indexOf('/', startIx)
    if (ix == -1 || ix > queryIx) ix = queryIx
    val lastSlashIx = bare.lastIndexOf("/")
    val path = if (lastSlashIx != -1 && lastSlashIx >= ix) bare.substring(0, lastSlashIx + 1) else bare.substring(0, ix) + "/"
    return path + redirect
  }

  internal suspend fun <T: Body> request(method: Method, url: String, headers: Headers, body: T?,
                                         buffer: ByteBuffer,
                                         insecureRequester: Requester = InsecureRequest,
                                         secureRequester: Requester = SecureRequest): Response {
    buffer.clear()
    if (url.length < 10) throw InvalidUrlException()
    // Scheme check: only http:// and https:// are accepted.
    val http = url[0] == 'h' && url[1] == 't' && url[2] == 't' && url[3] == 'p'
    val https = if (!http) throw InvalidUrlException() else url[4] == 's'
    if (!https && url[4] != ':') throw InvalidUrlException()
    if (url[if (https) 5 else 4] != ':') throw InvalidUrlException()
    if (url[if (https) 6 else 5] != '/') throw InvalidUrlException()
    if (url[if (https) 7 else 6] != '/') throw InvalidUrlException()
    val startIx = if (https) 8 else 7
    var queryIx = url.indexOf('?', startIx)
    if (queryIx == -1) {
      queryIx = url.indexOf('#', startIx)
      if (queryIx == -1) queryIx = url.length
    }
    var ix = url.indexOf('/', startIx)
    if (ix == -1 || ix > queryIx) ix = queryIx
    val colonIx = url.lastIndexOf(':', ix)
    val hostEnd = if (colonIx < startIx) ix else colonIx
    val port = if (hostEnd == ix) (if (https) 443 else 80) else url.substring(hostEnd + 1, ix).toInt()
    val host = url.substring(startIx, hostEnd)
    // A bare authority sends "/", and a query without a path sends "/?q". Otherwise everything
    // from the path on, query and fragment included, is sent.
    val path = when {
      ix == url.length -> "/"
      ix == queryIx -> "/" + url.substring(queryIx)
      else -> url.substring(ix)
    }
    val requester = if (https) secureRequester else insecureRequester
    return requester.request(method, host, port, path, headers, body, buffer)
  }

}
