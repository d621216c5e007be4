/*
 * Describes a candidate APK by package, version code, minimum SDK, ABIs, signer SHA-256 sets, size
 * and hash.
 */
package ru.selvara.launcher

data class MinecraftApkCandidate(
    val packageName: String,
    val versionCode: Long,
    val minSdk: Int,
    val abis: Set<String>,
    val signerSha256: Set<String>,
    val signerHistorySha256: Set<String>,
    val sizeBytes: Long,
    val sha256: String
)
