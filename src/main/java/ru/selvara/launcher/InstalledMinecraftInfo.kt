/*
 * Immutable snapshot of an installed package's version and its SHA-256 signer digests.
 */
package ru.selvara.launcher

data class InstalledMinecraftInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val signerSha256: Set<String>,
    val signerHistorySha256: Set<String>,
)
