/*
 * Downloads a release, reporting each progress callback on the UI thread as zero bytes with no
 * total.
 */
package ru.selvara.launcher

private suspend fun MainActivity.downloadForConnection(release: MinecraftDownload, transferId: Long): MinecraftApkInfo =
    minecraftApkManager.download(release, api) { _, _ ->
        runOnUiThread { updateMinecraftTransfer(transferId, 0, null) }
    }
