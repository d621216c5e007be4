/*
 * Wraps a response stream so that closing it also disconnects its HttpURLConnection, even when
 * closing the wrapped stream throws.
 */
package ru.selvara.launcher

import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

internal class DisconnectingInputStream(
  private val connection: HttpURLConnection,
  stream: InputStream,
) : FilterInputStream(stream) {
  override fun close() {
    try {
      super.close()
    } finally {
      connection.disconnect()
    }
  }
}
