/*
 * Describes one downloadable build; policies match channel and ABI, order by versionCode, and
 * dedupe on package, versionCode and versionName.
 */
package ru.selvara.launcher

data class MinecraftDownload(
    val id: String,
    val channel: MinecraftReleaseChannel,
    val versionName: String,
    val versionCode: Long,
    val packageName: String,
    val abi: String,
    val sizeBytes: Long,
    val sha256: String,
    val notes: String,
    val downloadPath: String,
)
