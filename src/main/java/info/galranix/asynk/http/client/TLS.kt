/*
 * Runs a TLS client handshake with RSA key exchange and AES-GCM records beneath the HTTP
 * requester. SecureConnection.start connects, negotiates or resumes a session and derives keys
 * with prf; after that, write and read carry application data in encrypted records. Reading shares
 * mutable fields: transcript collects every handshake message sent or received for the Finished
 * hash, handshake buffers partial messages, and type holds the last record's type. Session ids and
 * master secrets are cached per host and port in sessions, so a later connection can skip the key
 * exchange.
 */
package info.galranix.asynk.http.client

import java.io.*
import java.nio.ByteBuffer
import java.nio.channels.*
import java.security.*
import java.security.cert.*
import java.util.concurrent.*
import javax.crypto.*
import javax.crypto.spec.*

internal object SecureRequest: HttpRequester(::SecureConnection)

internal object TLS {
  // id is the two-byte code offered in the hello and matched against the server's choice;
  // keyLength is the AES key size in bytes; hash names the digest used for prf, HMAC and Finished.
  enum class CipherSuite(val id: Int, val keyLength: Int, val hash: String) {
    TLS_RSA_WITH_AES_128_GCM_SHA256(0x9C, 16, "SHA256"),
    TLS_RSA_WITH_AES_256_GCM_SHA384(0x9D, 32, "SHA384")
  }

  object Handshake {
    /**
     * Writes the hello and returns its 32 random bytes, which start mixes into key derivation; a
     * null sessionId sends an empty id.
     */
    fun ClientHello(host: String, sessionId: ByteArray?, buffer: ByteBuffer) = random(32).also {
      val id = sessionId ?: ByteArray(0)
      // Extension 0 carries the host name in two nested length-prefixed lists after a zero byte;
      // extension 13 carries a one-entry list.
      val extensions = u16(0) + vector(vector(byteArrayOf(0) + vector(host.toByteArray()))) + u16(13) + vector(vector(u16(0x401)))
      // Offers every CipherSuite, then a one-entry list holding 0.
      buffer.message(1, u16(0x303) + it + id.size.toByte() + id + vector(CipherSuite.values().fold(ByteArray(0)) { a, s -> a + u16(s.id) }) + byteArrayOf(1, 0) + vector(extensions))
    }

    /**
     * Answers a certificate request with an empty three-byte certificate list.
     */
    fun ClientCertificate(buffer: ByteBuffer) { buffer.message(11, ByteArray(3)) }

    /**
     * Returns 48 plaintext bytes, 3 and 3 followed by 46 random ones, and sends them encrypted
     * with the RSA key of the given certificate.
     */
    fun RSAClientKeyExchange(cipherSuite: CipherSuite, certificate: ByteArray, buffer: ByteBuffer) = byteArrayOf(3, 3).plus(random(46)).also {
      val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
      rsa.init(Cipher.ENCRYPT_MODE, CertificateFactory.getInstance("X.509").generateCertificate(certificate.inputStream()))
      buffer.message(16, vector(rsa.doFinal(it)))
    }

    fun ClientChangeCipherSpec(buffer: ByteBuffer) { buffer.put(1) }

    fun ClientFinished(cipherSuite: CipherSuite, masterSecret: ByteArray, handshakeMessages: ByteBuffer, output: ByteBuffer) {
      // handshakeMessages must hold every handshake message so far but not this one; 12 bytes are
      // derived from its hash.
      output.message(20, prf(cipherSuite, masterSecret, "client finished", MessageDigest.getInstance(cipherSuite.hash).apply { update(handshakeMessages) }.digest(), 12))
    }
  }
}

/**
 * Shared by every connection in the process: host:port maps to session id and master secret.
 */
private val sessions = ConcurrentHashMap<String, Pair<ByteArray, ByteArray>>()

private fun prf(suite: TLS.CipherSuite, secret: ByteArray, label: String, seed: ByteArray, length: Int): ByteArray {
  val mac = Mac.getInstance("Hmac" + suite.hash).apply { init(SecretKeySpec(secret, algorithm)) }
  val labelSeed = label.toByteArray() + seed
  var a = labelSeed
  var out = ByteArray(0)
  // Each round sets a to HMAC(a), then appends HMAC(a + label + seed), adding one digest length;
  // e.g. 40 bytes with SHA256 take two rounds (64 bytes), which are cut to 40.
  while (out.size < length) out += mac.doFinal(mac.doFinal(a).also { a = it } + labelSeed)
  return out.copyOf(length)
}

private fun u16(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())
private fun u64(n: Long) = ByteBuffer.allocate(8).putLong(n).array()
/**
 * Reads size bytes at offset as an unsigned big-endian number; e.g. bytes 1, 2 give 258.
 */
private fun int(bytes: ByteArray, offset: Int, size: Int) = (offset until offset + size).fold(0) { a, i -> a shl 8 or (bytes[i].toInt() and 255) }
private fun vector(bytes: ByteArray) = u16(bytes.size) + bytes
private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
/**
 * Writes the type, a zero byte and a two-byte length, so a body must stay under 65536 bytes.
 */
private fun ByteBuffer.message(type: Int, body: ByteArray) = put(type.toByte()).put(0).put(vector(body))

private class SecureConnection(channel: AsynchronousSocketChannel): Connection(channel) {
  private var transcript = ByteArray(0)
  private var handshake = ByteArray(0)
  private lateinit var suite: TLS.CipherSuite
  private lateinit var keys: ByteArray
  // Records are sent plain while a sequence is -1; setting it to 0 turns on encryption for that
  // direction.
  private var writeSeq = -1L
  private var readSeq = -1L
  // Type of the last record read; record() sets it and its callers check it.
  private var type = 0

  override suspend fun start(host: String, port: Int) {
    super.start(host, port)
    val key = "$host:$port"
    val saved = sessions[key]
    // A cached session id is offered for resumption.
    val clientRandom = send(22, if (saved == null) ClientHelloWriter(host) else ClientHelloSessionWriter(host, saved.first))
    val hello = message()
    // The server hello has the layout ClientHello writes: 4 header bytes, 2 version bytes and 32
    // random bytes, then the id length at 38, the id from 39, and after it the chosen suite.
    val serverRandom = hello.copyOfRange(6, 38)
    val id = hello.copyOfRange(39, 39 + hello[38])
    // Throws NoSuchElementException if the server picks a suite not in CipherSuite.
    suite = TLS.CipherSuite.values().first { it.id == int(hello, 39 + id.size, 2) }
    // Resumption holds only if the server echoes the cached id.
    val resumed = saved != null && saved.first.contentEquals(id)
    val messages = mutableMapOf<Int, ByteArray>()
    // Keeps messages by first byte until one starting with 14 arrives; a repeated type replaces
    // the earlier message.
    while (!resumed && 14 !in messages) message().let { messages[it[0].toInt()] = it }
    if (13 in messages) send(22, ClientCertificateWriter)
    // Without resumption, the key exchange result and both randoms yield a 48-byte master secret.
    // The certificate is the first entry of message 11: after 4 header bytes and a 3-byte list
    // length, its length sits at 7 and its bytes start at 10.
    val masterSecret = if (resumed) saved!!.second else prf(suite, send(22, RsaClientKeyExchangeWriter(suite,
      messages.getValue(11).let { it.copyOfRange(10, 10 + int(it, 7, 3)) })), "master secret", clientRandom + serverRandom, 48)
    // Two keys plus two 4-byte salts, laid out as aead reads them; e.g. 40 bytes for 16-byte keys,
    // 72 for 32-byte keys.
    keys = prf(suite, masterSecret, "key expansion", serverRandom + clientRandom, 2 * suite.keyLength + 8)
    // On resumption the server sends its change record and Finished first.
    if (resumed) serverFinished()
    // Sent before writeSeq is set, so it goes plain and every record after it is encrypted.
    send(20, ClientChangeCipherSpecWriter)
    writeSeq = 0
    // transcript does not yet hold this Finished, because send runs the writer before record
    // appends its output.
    send(22, ClientFinishedWriter(suite, masterSecret, ByteBuffer.wrap(transcript)))
    if (resumed) return
    serverFinished()
    // Only sessions that the server named are cached.
    if (id.isNotEmpty()) sessions[key] = id to masterSecret
  }

  // Expects a record of type 20, the type the client's change record uses, then turns on
  // decryption and reads the next message, which joins the transcript.
  private suspend fun serverFinished() {
    record()
    if (type != 20) throw IOException("TLS: record $type")
    readSeq = 0
    message()
  }

  private suspend fun <R> send(type: Int, writer: (ByteBuffer) -> R): R {
    // A writer must fit its output in 1024 bytes, or put throws BufferOverflowException.
    val buffer = ByteBuffer.allocate(1024)
    return writer(buffer).also { record(type, buffer.array().copyOf(buffer.position())) }
  }

  private suspend fun message(): ByteArray {
    // Reports Int.MAX_VALUE until a 4-byte header is buffered, so the loop keeps reading; a
    // message may span records, and extra bytes stay in handshake for the next call.
    fun length() = if (handshake.size < 4) Int.MAX_VALUE else 4 + int(handshake, 1, 3)
    while (handshake.size < length()) handshake += record().also { if (type != 22) throw IOException("TLS: record $type") }
    return handshake.copyOf(length()).also { handshake = handshake.copyOfRange(it.size, handshake.size); transcript += it }
  }

  private suspend fun record(type: Int, data: ByteArray) {
    if (type == 22) transcript += data
    // An encrypted payload starts with the 8-byte sequence number as explicit nonce; aead puts the
    // same number in its additional data, then increments it.
    val payload = if (writeSeq < 0) data else u64(writeSeq).let { it + aead(true, type, it, data) }
    super.write(byteArrayOf(type.toByte(), 3, 3) + vector(payload))
  }

  private suspend fun record(): ByteArray {
    val header = exactly(5)
    // The payload length comes from header bytes 3 and 4.
    val payload = exactly(int(header, 3, 2))
    type = header[0].toInt()
    // The first 8 payload bytes are the nonce, and the rest is ciphertext with its 16-byte tag.
    return if (readSeq < 0) payload else aead(false, type, payload.copyOf(8), payload.copyOfRange(8, payload.size))
  }

  // Reads the raw socket until exactly n bytes arrive; end of stream throws EOFException.
  private suspend fun exactly(n: Int) = ByteBuffer.allocate(n).apply { while (hasRemaining()) if (super.read(this) < 0) throw EOFException() }.array()

  private fun aead(write: Boolean, type: Int, nonce: ByteArray, data: ByteArray): ByteArray {
    val k = suite.keyLength
    val side = if (write) 0 else 1
    val salt = 2 * k + 4 * side // the client's key, the server's, then their salts
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // ENCRYPT_MODE plus 1 is DECRYPT_MODE, so side picks both the direction and the server's key
    // and salt; the IV is the 4-byte salt followed by the 8-byte nonce.
    cipher.init(Cipher.ENCRYPT_MODE + side, SecretKeySpec(keys, k * side, k, "AES"), GCMParameterSpec(128, keys.copyOfRange(salt, salt + 4) + nonce))
    // The additional data carries the plaintext length, so on decrypt the 16-byte tag is
    // subtracted.
    cipher.updateAAD(u64(if (write) writeSeq++ else readSeq++) + byteArrayOf(type.toByte(), 3, 3) + u16(data.size - 16 * side))
    return cipher.doFinal(data)
  }

  override suspend fun write(bytes: ByteArray) {
    // Each chunk of at most 16384 bytes goes out as its own type 23 record.
    for (chunk in bytes.asList().chunked(16384)) record(23, chunk.toByteArray())
  }

  override suspend fun read(buffer: ByteBuffer): Int {
    // Servers may close with no close_notify; HTTP framing tells if all came.
    val data = try { record() } catch (e: EOFException) { return -1 }
    // A type 21 record ends the stream; other non-data types return 0 so the caller reads on. Data
    // larger than buffer's free space throws BufferOverflowException.
    return when (type) { 21 -> -1; 23 -> buffer.put(data).let { data.size }; else -> 0 }
  }

  // Errors are ignored, because the peer may already have closed.
  override suspend fun end() { runCatching { record(21, byteArrayOf(1, 0)) } }
}
