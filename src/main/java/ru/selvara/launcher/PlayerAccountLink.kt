/*
 * Immutable record linking a player's gamertag and xuid to one server, with online flag.
 */
package ru.selvara.launcher

data class PlayerAccountLink(
    val id: Long,
    val serverId: Int,
    val serverTitle: String,
    val gamertag: String,
    val xuid: String,
    val isOnline: Boolean
)
