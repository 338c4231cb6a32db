/*
 * Posts to the URL in args[0], with args[1] as an optional body, then prints the status and the
 * body decoded as UTF-8.
 */
package info.galranix.asynk.http.client

import kotlinx.coroutines.runBlocking
import java.nio.ByteBuffer

fun main(args: Array<String>) = runBlocking {
  val response = Request.post(args[0]).let { if (args.size > 1) it.body(args[1]) else it }.send(10_000, ByteBuffer.allocate(1 shl 20))
  println("${response.status}\n${Charsets.UTF_8.decode(response.body)}")
}
