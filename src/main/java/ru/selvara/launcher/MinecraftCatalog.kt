/*
 * Holds a premium flag and the release list that policies filter.
 */
package ru.selvara.launcher

data class MinecraftCatalog(
    val premium: Boolean,
    val releases: List<MinecraftDownload>,
)
