/*
 * Loads small avatar bitmaps for voice members into ImageViews. fromMetadata picks an avatar URL
 * out of a JSON string, and load shows a placeholder, tags the view, and serves a hit from a
 * shared 32-entry LRU cache or else starts an IO fetch. fetchBitmap runs one download at a time
 * under a mutex, checks the cache again and skips recently failed URLs; downloadBitmap enforces
 * byte and dimension limits, downsamples, and caches the decoded result.
 */
package ru.selvara.launcher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.max

internal object VoiceAvatars {
    private val cache = LruCache<String, Bitmap>(32)
    private val mutex = Mutex()
    /**
     * Maps a URL to the time in milliseconds before which it is not retried; it is only touched
     * while holding the mutex.
     */
    private val failed = mutableMapOf<String, Long>()

    fun fromMetadata(value: String?): String =
        runCatching {
            val metadata = JSONObject(value.orEmpty())
            // Keys are tried in this order, and a key whose value safeUrl rejects falls through to
            // the next; null or invalid JSON yields an empty string.
            listOf("avatar", "avatarUrl", "avatarPath")
                .firstNotNullOfOrNull { key ->
                    metadata.optString(key).takeIf(String::isNotBlank)?.let(VoiceAvatarPolicy::safeUrl)
                }
                .orEmpty()
        }.getOrDefault("")

    fun load(scope: CoroutineScope, url: String, target: ImageView) {
        target.setImageResource(R.drawable.player_launcher_icon)
        val safe = VoiceAvatarPolicy.safeUrl(url)
        // The tag marks the latest request, so a reused view ignores an older load that finishes
        // later, also when the latest one has no safe URL and keeps the placeholder.
        target.tag = safe
        if (safe == null) return
        // A cache hit is applied at once, without launching a coroutine.
        synchronized(cache) { cache[safe] }?.let { return target.setImageBitmap(it) }
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) { fetchBitmap(safe) }
            if (bitmap != null && target.tag == safe) target.setImageBitmap(bitmap)
        }
    }

    private suspend fun fetchBitmap(safe: String): Bitmap? = mutex.withLock {
        // Checked again because another caller may have filled the cache while this one waited for
        // the mutex.
        synchronized(cache) { cache[safe] }?.let { return@withLock it }
        // Skip URLs that failed within the last minute
        if ((failed[safe] ?: 0L) > System.currentTimeMillis()) return@withLock null

        runCatching { downloadBitmap(safe) }.getOrNull().also { result ->
            if (result == null) {
                // Clearing the whole map once it holds more than 64 entries keeps it bounded.
                if (failed.size > 64) failed.clear()
                failed[safe] = System.currentTimeMillis() + 60_000L
            }
        }
    }

    private fun downloadBitmap(safe: String): Bitmap? {
        val connection = URL(safe).openConnection() as HttpURLConnection
        // A redirect returns a 3xx code, which fails the HTTP_OK check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        try {
            // Each failed check throws, and runCatching in fetchBitmap turns that into null and
            // records a failure.
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The 2 MiB cap is checked before each write, so an oversized body stops
                    // reading early.
                    check(output.size() + read <= 2_097_152)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            check(bytes.size <= 2_097_152)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Data that BitmapFactory cannot recognize leaves the bounds at -1 and fails here.
            check(bounds.outWidth in 1..4_096)
            check(bounds.outHeight in 1..4_096)
            // Downsample so the larger side ends up around 128 px
            val options = BitmapFactory.Options().apply {
                // For 1000x600, 1000/128 = 7; the decoder rounds this down to 4, giving 250x150.
                // Images under 256 px get 1.
                inSampleSize = maxOf(max(bounds.outWidth, bounds.outHeight) / 128, 1)
            }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // Only a successful decode is cached; a null result records a failure.
            if (bitmap != null) synchronized(cache) { cache.put(safe, bitmap) }
            return bitmap
        } finally {
            connection.disconnect()
        }
    }
}
