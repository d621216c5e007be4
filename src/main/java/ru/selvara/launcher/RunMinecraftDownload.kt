/*
 * Downloads the import on the IO dispatcher and ends the transfer with a success, cancellation or
 * error message, then always clears the import job and re-renders the APK state.
 */
package ru.selvara.launcher

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runMinecraftDownload(transferId: Long, release: MinecraftDownload) {
    try {
        withContext(Dispatchers.IO) {
            downloadForMinecraftImport(release, transferId)
        }
        endMinecraftTransfer(transferId, "APK скачан и проверен. Можно установить через Android.", success = true)
    } catch (_: CancellationException) {
        // Cancellation is caught before the generic Exception handler, which would otherwise
        // report it as a download error.
        endMinecraftTransfer(transferId, "Загрузка отменена.")
    } catch (error: Exception) {
        endMinecraftTransfer(transferId, error.message ?: "Ошибка загрузки")
    } finally {
        minecraftImportJob = null
        renderMinecraftApkState()
    }
}
