/*
 * Completes the Minecraft ad by sending the reward's token to the API.
 */
package ru.selvara.launcher

internal suspend fun MainActivity.completeMinecraftDownloadAccess(reward: MinecraftAdReward) {
    api.completeMinecraftAd(reward.token)
}
