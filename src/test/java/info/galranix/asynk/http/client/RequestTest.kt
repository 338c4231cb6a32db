/*
 * Starts a plain and an HTTPS JDK server on free ports whose handler echoes each request, then
 * checks requests, bodies, redirects, errors and session resumption through Request. Each answer
 * joins with spaces the method, URI, Content-Type, X-A header, TLS session id hash and body,
 * leaving out absent parts, so a test can compare one string.
 */
package info.galranix.asynk.http.client

import com.sun.net.httpserver.*
import kotlinx.coroutines.*
import java.io.File
import java.net.*
import java.nio.ByteBuffer
import javax.net.ssl.*
import kotlin.test.*

class RequestTest {
  // Runs before the property initializers below, so SSLContext.getDefault() already sees the key
  // store.
  init {
    // JDK servers resume no session lacking extended master secret.
    mapOf("jdk.tls.useExtendedMasterSecret" to "false", "javax.net.ssl.keyStore" to "src/test/resources/localhost.p12",
      "javax.net.ssl.keyStorePassword" to "asynk12").forEach(System::setProperty)
  }
  // A 64 KiB buffer shared by every request in a test instance.
  private val buffer = ByteBuffer.allocate(1 shl 16)

  private fun <S: HttpServer> S.serve() = apply {
    createContext("/") { x ->
      val body = String(x.requestBody.readBytes())
      val out = listOfNotNull(x.requestMethod, x.requestURI, x.requestHeaders.getFirst("Content-Type"), x.requestHeaders.getFirst("X-A"),
        (x as? HttpsExchange)?.sslSession?.id?.contentHashCode(), body).joinToString(" ")
      x.responseHeaders.add("Location", "to")
      // Length 0 makes the server send chunked encoding, so requests with a body exercise the
      // chunked parser and empty ones Content-Length.
      x.sendResponseHeaders(if (x.requestURI.path.endsWith("/from")) 302 else 201, if (body.isEmpty()) out.length.toLong() else 0)
      x.responseBody.use { it.write(out.toByteArray()) }
    }
    start()
  }
  private val http = HttpServer.create(InetSocketAddress("localhost", 0), 0).serve()
  private val https = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
    httpsConfigurator = object: HttpsConfigurator(SSLContext.getDefault()) {
      // Asks for, but does not require, a client certificate.
      override fun configure(params: HttpsParameters) { params.wantClientAuth = true }
    }
  }.serve()
  private val url = "http://localhost:${http.address.port}"

  private suspend fun text(request: RequestDefinition) = Charsets.UTF_8.decode(request.send(5000, buffer).body).toString()

  @Test fun postWithoutBody() = runBlocking {
    // The fragment is dropped, and the empty body leaves a trailing space in the expected answer.
    val response = Request.post("$url?q#f").header("X-A", "1").send(5000, buffer)
    assertEquals(listOf(201, "to", "POST /?q 1 "), listOf(response.status, response.headers.value("location"), Charsets.UTF_8.decode(response.body).toString()))
  }

  @Test fun bodies() = runBlocking {
    val file = File("target/f.txt").apply { writeText("f") }
    assertEquals(listOf("PUT / text/plain f", "PATCH / application/octet-stream \u0001"),
      listOf(Request.put(url).body(file), Request.patch(url).body(byteArrayOf(1))).map { text(it) })
  }

  @Test fun redirects() = runBlocking {
    // Location to resolves against /dir/from to /dir/to, and the method stays POST.
    assertEquals("POST /dir/to ", text(Request.post("$url/dir/from")))
    assertEquals(302, Request.post("$url/from").send(false, 5000, buffer).status)
  }

  @Test fun badUrlAndTimeout() = runBlocking<Unit> {
    assertFailsWith<Request.InvalidUrlException> { Request.post("ftp://localhost/").send(5000, buffer) }
    // The socket accepts connections through its backlog but never answers, so the read waits
    // until the 300 ms timeout.
    ServerSocket(0).use { assertFailsWith<TimeoutCancellationException> { Request.post("http://localhost:${it.localPort}/").send(300, buffer) } }
  }

  @Test fun httpsWithResumedSession() = runBlocking {
    // The second request resumes the cached session, so the server reports the same session id
    // hash.
    val answers = List(2) { text(Request.post("https://localhost:${https.address.port}/").body("t")) }
    assertTrue(answers[0].matches(Regex("POST / text/plain -?\\d+ t")))
    assertEquals(answers[0], answers[1])
  }
}
