/*
 * Immutable record of one verified Minecraft APK for a release channel, as MinecraftApkStore
 * persists it, including its file path.
 */
package ru.selvara.launcher

data class MinecraftApkInfo(
    val channel: MinecraftReleaseChannel,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val minSdk: Int,
    val targetSdk: Int,
    val abis: Set<String>,
    val signerSha256: Set<String>,
    val signerHistorySha256: Set<String>,
    val sizeBytes: Long,
    val sha256: String,
    val filePath: String
)
