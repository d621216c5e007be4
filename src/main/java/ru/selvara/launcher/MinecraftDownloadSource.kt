/*
 * Names the two download sources with titles for display.
 */
package ru.selvara.launcher

enum class MinecraftDownloadSource(val title: String) {
    SELVARA("SelvaRa"),
    OFFICIAL("Google Play"),
}
