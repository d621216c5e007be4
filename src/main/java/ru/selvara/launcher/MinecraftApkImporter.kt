/*
 * Imports the APK at uri for the given channel through activity.minecraftApkManager and returns
 * its MinecraftApkInfo, reporting copy progress under transferId.
 */
package ru.selvara.launcher

import android.net.Uri

internal class MinecraftApkImporter(
    private val activity: MainActivity,
    private val uri: Uri,
    private val channel: MinecraftReleaseChannel,
    private val transferId: Long
) {
    suspend fun importApk(): MinecraftApkInfo {
        return activity.minecraftApkManager.import(uri, channel) { copiedBytes, totalBytes ->
            activity.runOnUiThread {
                activity.updateMinecraftTransfer(transferId, copiedBytes, totalBytes)
            }
        }
    }
}
