/*
 * Lists the three outcomes that MinecraftLaunchPolicy.action chooses between.
 */
package ru.selvara.launcher

enum class MinecraftLaunchAction {
    INSTALL,
    UPDATE,
    PLAY,
}
