package ru.selvara.launcher

/**
 * Each progress callback hands on the copied bytes and the total, on the UI thread.
 */
suspend fun MainActivity.downloadForMinecraftImport(release: MinecraftDownload, transferId: Long): MinecraftApkInfo =
    minecraftApkManager.download(release, api) { bytes, total ->
        runOnUiThread { updateMinecraftTransfer(transferId, bytes, total) }
    }
