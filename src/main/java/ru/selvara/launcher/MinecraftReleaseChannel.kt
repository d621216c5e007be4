/*
 * Defines two channels, each with a storage key and a display title.
 */
package ru.selvara.launcher

enum class MinecraftReleaseChannel(
    val storageName: String,
    val title: String,
) {
    STABLE("stable", "Стабильная"),
    BETA("beta", "Preview"),
}
