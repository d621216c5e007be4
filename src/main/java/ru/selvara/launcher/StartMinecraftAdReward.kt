/*
 * Starts a Minecraft ad through the API and returns its reward.
 */
package ru.selvara.launcher

internal suspend fun MainActivity.startMinecraftAdReward(): MinecraftAdReward = api.startMinecraftAd()
