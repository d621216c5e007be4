/*
 * An available app update: version, download URL, size, SHA-256 digest, notes and a mandatory
 * flag.
 */
package ru.selvara.launcher

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val releaseNotes: String,
    val mandatory: Boolean,
)
