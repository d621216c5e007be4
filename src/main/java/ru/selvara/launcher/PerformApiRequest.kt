/*
 * Sends one JSON request to the API through HttpURLConnection and returns the parsed JSON
 * response. Authenticated calls attach the stored bearer token. Error statuses become exceptions
 * carrying Russian user-facing messages. The finally block disconnects the connection whether the
 * call returns or throws.
 */
package ru.selvara.launcher

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private suspend fun ApiClient.performApiRequest(
  path: String,
  method: String,
  authenticated: Boolean,
  body: JSONObject?,
): JSONObject {
  val connection = URL("https://api.example/$path").openConnection() as HttpURLConnection
  try {
    connection.apply {
      useCaches = false
      setRequestProperty("Cache-Control", "no-cache")
      requestMethod = method
      connectTimeout = 15_000
      readTimeout = 20_000
      setRequestProperty("Accept", "application/json")
      setRequestProperty("User-Agent", "SelvaRa-Android/1.0.30")
      if (authenticated) {
        // Without a stored token this throws before the request is sent.
        val token = tokens.loadToken() ?: throw SecurityException("Требуется вход через сайт.")
        setRequestProperty("Authorization", "Bearer $token")
      }
      if (body != null) {
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      }
    }
    val code = connection.responseCode
    // Non-2xx bodies come from errorStream, which can be null; orEmpty then gives empty text.
    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
    val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    if (code !in 200..299) {
      val serverError = runCatching { JSONObject(text).optString("error") }.getOrNull()
      // Dropping the token on 401 makes later authenticated calls fail early at the token check.
      if (code == 401) tokens.clearToken()
      if (code == 429) {
        // Retry-After seconds are clamped to 1..60 and turned into milliseconds, so 120 becomes
        // 60000; a missing or non-numeric header gives 5000.
        val retryMs = connection.getHeaderField("Retry-After")?.toLongOrNull()
          ?.let { (it.coerceIn(1, 60) * 1000) } ?: 5_000L
        throw ApiRateLimitException(retryMs)
      }
      throw IOException(
        when {
          code == 401 -> "Сессия истекла. Войдите через сайт повторно."
          code == 403 -> when {
            serverError == "xuid_required" -> "Сначала привяжите Minecraft XUID."
            serverError == "premium_required" -> "Для этой команды нужна активная подписка Premium."
            else -> "Недостаточно прав."
          }
          code == 503 -> "Голосовой сервер временно недоступен."
          !serverError.isNullOrBlank() -> serverError
          else -> "Ошибка сервера: $code"
        },
      )
    }
    // An empty success body becomes {"ok": true}.
    return if (text.isBlank()) JSONObject().put("ok", true) else JSONObject(text)
  } finally {
    connection.disconnect()
  }
}
