/*
 * Immutable account record with identity, role, avatar, gamertag and subscription fields.
 */
package ru.selvara.launcher

data class LauncherUser(
    val id: Int,
    val nickname: String,
    val role: String,
    val avatar: String,
    val minecraftGamertag: String,
    val subscriptionActive: Boolean,
    val subscriptionDaysLeft: Int,
    val subscriptionLifetime: Boolean
)
