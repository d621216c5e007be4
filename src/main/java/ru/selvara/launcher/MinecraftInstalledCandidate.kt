/*
 * Describes an installed package by version code and by current and historical signer SHA-256
 * sets.
 */
package ru.selvara.launcher

data class MinecraftInstalledCandidate(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: Set<String>,
    val signerHistorySha256: Set<String>,
)
