/*
 * Wraps one TCP socket as a channel of JSON objects written as UTF-8 text with no separators
 * between them. A connection comes either from an accepted socket or, through the second
 * constructor, from connecting to a discovered service's host and port. getJson finds where each
 * object ends by counting braces, and both reads and writes run on the IO dispatcher.
 */
package pairing.wifi

import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.io.EOFException
import java.io.InputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WifiConnection(
  private val socket: Socket
): AutoCloseable {

  constructor(serviceInfo: NsdServiceInfo) : this(Socket(serviceInfo.host, serviceInfo.port))


  private val output = socket.getOutputStream()
  private val input = socket.getInputStream()
  private var closed = false


  /**
   * A second call does nothing; an exception while closing is logged and the flag is still set.
   */
  override fun close() {
    if (!closed) {
      try {
        output.close()
        input.close()
        socket.close()
      } catch (exception: Exception) {
        Log.wtf("WifiConnection", exception)
      }
    }
    closed = true
  }

  fun finalize() = close()

  // Skips to the next '{' and reads until the braces are balanced.
  suspend fun getJson(): JSONObject? =
    withContext(Dispatchers.IO) {
      kotlin.runCatching {
        // The buffer starts with the '{' that the skip loop consumes, so count starts at 1: for
        // x{"a":{}} the count goes 1, 2, 1, 0 and the read stops at the last brace.
        val bufferBytes = mutableListOf(0x7b.toByte())
        var oneByte = 0x00.toByte()
        while (oneByte != 0x7b.toByte()) {
          oneByte = readByte(input)
        }
        var count = 1
        do {
          oneByte = readByte(input)
          when (oneByte) {
            '{'.code.toByte() -> count++
            '}'.code.toByte() -> count--
          }
          bufferBytes.add(oneByte)
        } while (count != 0)
        // End of stream or text that does not parse makes the method return null.
        JSONObject(String(bufferBytes.toByteArray(), Charsets.UTF_8))
      }.getOrNull()
    }

  suspend fun sendJson(json: JSONObject) {
    assert(socket.isConnected)
    withContext(Dispatchers.IO) {
      // Write failures are dropped by runCatching, so callers get no sign that a send failed.
      runCatching {
        val string = json.toString()
        val outputBytes = string.toByteArray(Charsets.UTF_8)
        output.write(outputBytes)
        output.flush()
      }
    }
  }

}

/**
 * Reads one byte; the end of the stream throws EOFException.
 */
internal fun readByte(input: InputStream): Byte {
  val value = input.read()
  if (value < 0) throw EOFException()
  return value.toByte()
}
