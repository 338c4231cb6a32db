/*
 * Sends one HTTP/1.1 request per socket and parses the reply. HttpRequester wraps the channel in a
 * Connection made by its factory, connects, writes the whole request, reads until the peer closes,
 * calls end(), then splits the bytes into status, headers and content. Connection drives the raw
 * AsynchronousSocketChannel and suspends through io(). Subclasses can override start, write, read
 * and end to run another protocol underneath, while the HTTP handling stays the same.
 */
package info.galranix.asynk.http.client

import info.galranix.asynk.http.*
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.*
import java.nio.ByteBuffer
import java.nio.channels.*
import kotlin.coroutines.*

internal suspend fun <R> io(start: (CompletionHandler<R, Unit>) -> Unit) = suspendCancellableCoroutine<R> { c ->
  start(object: CompletionHandler<R, Unit> {
    // Resumes the suspended caller with the channel's result; failed resumes it with the
    // exception, so I/O errors are thrown at the call site.
    override fun completed(result: R, a: Unit) = c.resume(result)
    override fun failed(e: Throwable, a: Unit) = c.resumeWithException(e)
  })
}

internal open class Connection(val channel: AsynchronousSocketChannel) {
  open suspend fun start(host: String, port: Int) { io<Void?> { channel.connect(InetSocketAddress(host, port), Unit, it) } }
  open suspend fun end() {}
  open suspend fun write(bytes: ByteArray) {
    val b = ByteBuffer.wrap(bytes)
    // One channel write may send only part of the buffer, so it loops until nothing remains.
    while (b.hasRemaining()) io<Int> { channel.write(b, Unit, it) }
  }
  /**
   * Returns the byte count, or -1 once the peer has closed.
   */
  open suspend fun read(buffer: ByteBuffer) = io<Int> { channel.read(buffer, Unit, it) }
}

internal open class HttpRequester(private val connection: (AsynchronousSocketChannel) -> Connection): Request.Requester {
  override suspend fun <T: Body> request(method: Method, host: String, port: Int, pathWithQueryAndFragment: String,
                                         headers: Headers, body: T?, buffer: ByteBuffer) = AsynchronousSocketChannel.open().use {
    // use closes the channel on return or on any exception, including cancellation by a timeout.
    val c = connection(it)
    c.start(host, port)
    // The fragment is cut off and Host always carries the port; e.g. path /?q#f on port 8080 sends
    // POST /?q HTTP/1.1 with Host: localhost:8080.
    val request = StringBuilder("$method ${pathWithQueryAndFragment.substringBefore('#')} HTTP/1.1\r\nHost: $host:$port\r\n")
    for ((name, value) in headers.list) request.append("$name: $value\r\n")
    val bytes = body?.bytes() ?: ByteArray(0)
    if (body != null) request.append("Content-Type: ${body.mediaType}\r\nContent-Length: ${bytes.size}\r\n")
    // Connection: close makes the server end the stream after replying, which is how the read loop
    // below knows the response is complete.
    c.write(request.append("Connection: close\r\n\r\n").toString().toByteArray() + bytes)
    // Reads until end of stream, so the whole response must fit in buffer.
    while (c.read(buffer) >= 0) continue
    c.end()
    // ISO-8859-1 maps each byte to one char, so re-encoding the content below gives back the exact
    // bytes.
    var (head, rest) = Charsets.ISO_8859_1.decode(buffer.flip()).split("\r\n\r\n", limit = 2)
    val responseHeaders = Headers()
    for (line in head.split("\r\n").drop(1)) responseHeaders.add(line.substringBefore(':'), line.substringAfter(':').trim())
    // The header name matches without regard to case, but the value must be exactly chunked. Each
    // chunk is a hex size line, the data and CRLF, and size 0 ends the body; e.g. 5, CRLF, hello,
    // CRLF, 0 yields hello.
    val content = if (responseHeaders.value("Transfer-Encoding") == "chunked") buildString {
      var size = 0
      while (rest.substringBefore("\r\n").toInt(16).also { size = it } > 0) {
        rest = rest.substringAfter("\r\n")
        append(rest, 0, size)
        rest = rest.substring(size + 2)
      }
    } else rest.take(responseHeaders.value("Content-Length")?.toInt() ?: rest.length)
    // Characters 9 to 11 of the status line hold the code; e.g. HTTP/1.1 201 Created gives 201.
    Request.Response(head.substring(9, 12).toInt(), responseHeaders, ByteBuffer.wrap(content.toByteArray(Charsets.ISO_8859_1)))
  }
}

/**
 * Requester whose connection is the bare socket with no layer beneath HTTP.
 */
internal object InsecureRequest: HttpRequester(::Connection)
