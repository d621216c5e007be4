/*
 * Compares the newest Android release reported by the API client with the installed version code
 * and, when the release is newer, offers it in a dialog. Accepting launches a coroutine on this
 * class's own scope. It downloads the APK on the IO dispatcher into the cache, checks the file's
 * size and SHA-256 against the release data, then hands it to the system installer through a
 * FileProvider URI. Each failure is thrown as an exception and turned into text for the onStatus
 * callback. check must run inside a coroutine, and the dialog is built on the main dispatcher.
 */
package ru.selvara.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AndroidUpdateManager(
    private val activity: Activity,
    private val api: ApiClient,
) {
    /**
     * Downloads run here rather than in the caller's coroutine, because the button click arrives
     * after check has returned. SupervisorJob keeps a failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    suspend fun check(showCurrent: Boolean = false, onStatus: (String) -> Unit) {
        val release = api.latestAndroidUpdate()
        val current = activity.packageManager.getPackageInfo(activity.packageName, 0)
            .let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong() }
        // A null release or an equal code both count as up to date: installed 42 with 42 offered
        // shows no dialog.
        if (release == null || release.versionCode <= current) {
            if (showCurrent) onStatus("Установлена актуальная версия Android Launcher.")
            return
        }
        withContext(Dispatchers.Main) {
            AlertDialog.Builder(activity)
                .setTitle("Доступно обновление ${release.versionName}")
                .setMessage(release.releaseNotes.ifBlank { "Исправления и улучшения SelvaRa Launcher." })
                .setPositiveButton("Скачать и установить") { _, _ ->
                    activity.runOnUiThread { onStatus("Скачиваю обновление ${release.versionName}…") }
                    scope.launch {
                        // runCatching turns every thrown error into a status message, including
                        // require failures and the permission redirect. Success only means the
                        // install screen was opened.
                        runCatching { downloadAndInstall(release) }
                            .onSuccess { onStatus("APK проверен. Подтвердите установку Android.") }
                            .onFailure { onStatus("Обновление: ${it.message}") }
                    }
                }
                .apply { if (!release.mandatory) setNegativeButton("Позже", null) }
                .setCancelable(!release.mandatory)
                .show()
        }
    }

    private suspend fun downloadAndInstall(release: AppUpdate) {
        val apk = withContext(Dispatchers.IO) {
            // Only HTTPS APK links on the update host are accepted.
            require(Uri.parse(release.downloadUrl).let { it.scheme == "https" && it.host == "launcher-updates.example" && it.path?.endsWith(".apk") == true }) {
                "Недоверенный адрес обновления."
            }
            // The size must be between 1 and 300,000,000 bytes and the hash exactly 64 hex digits,
            // both checked before any network traffic.
            require(release.sizeBytes in 1..300_000_000 && release.sha256.matches(Regex("[0-9A-Fa-f]{64}"))) {
                "Некорректный manifest обновления."
            }
            val directory = File(activity.cacheDir, "updates").apply { mkdirs() }
            val target = File(directory, "SelvaRa-Launcher-${release.versionName}.apk")
            val connection = URL(release.downloadUrl).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                // Redirects are not followed, so the bytes come only from the URL checked above.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", "SelvaRa-Android-Updater/1.0.30")
                require(connection.responseCode == 200) { "Сервер обновлений ответил ${connection.responseCode}." }
                // A content length of -1 means the server sent none; the streamed byte count below
                // still enforces the size.
                require(connection.contentLengthLong < 0 || connection.contentLengthLong == release.sizeBytes) {
                    "Размер APK не совпадает."
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var written = 0L
                connection.inputStream.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // Stops as soon as the stream passes the declared size, so an
                            // oversized body is never fully written.
                            require(written <= release.sizeBytes) { "APK превышает ожидаемый размер." }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
                require(written == release.sizeBytes) { "APK загружен не полностью." }
                // Hex-encodes each digest byte in upper case, so 0x0a becomes "0A", and compares
                // the result with the release hash ignoring case.
                require(digest.digest().joinToString("") { "%02X".format(it) }.equals(release.sha256, ignoreCase = true)) {
                    "SHA-256 APK не совпадает."
                }
            } catch (error: Throwable) {
                // Every failure, including a hash or size mismatch, deletes the partial file
                // before rethrowing.
                target.delete()
                throw error
            } finally {
                connection.disconnect()
            }
            target
        }
        // Without permission to install unknown apps, opens this app's settings page and aborts.
        // The user must then start the check again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            error("Разрешите установку из SelvaRa и повторите проверку обновления.")
        }
        // getUriForFile throws unless a provider with this authority is set up to serve this file.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        activity.startActivity(install)
    }
}
