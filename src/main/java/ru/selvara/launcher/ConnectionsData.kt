/*
 * Groups OAuth connections, linked player accounts and a web link into one value.
 */
package ru.selvara.launcher

data class ConnectionsData(
    val oauth: List<OAuthConnection>,
    val players: List<PlayerAccountLink>,
    val webLink: String,
)
