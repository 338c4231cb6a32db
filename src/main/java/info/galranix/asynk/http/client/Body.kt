/*
 * Pairs a media type with a byte supplier that runs at each call to bytes(), so a file is read
 * when the request is sent, not when it is built.
 */
package info.galranix.asynk.http.client

import java.io.File
import java.net.URLConnection

open class Body(val mediaType: String, val bytes: () -> ByteArray) {
  companion object {
    /**
     * Falls back to application/octet-stream when the file name gives no known type; e.g. f.txt
     * yields text/plain.
     */
    fun from(file: File) = from(file, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
    fun from(file: File, mediaType: String) = Body(mediaType) { file.readBytes() }
    fun from(bytes: ByteArray, mediaType: String) = Body(mediaType) { bytes }
    fun from(text: String, mediaType: String) = from(text.toByteArray(), mediaType)
  }
}
