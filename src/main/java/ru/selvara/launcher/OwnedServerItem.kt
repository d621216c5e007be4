/*
 * Immutable value for one server record: address and port, status, player counts, optional city
 * id, and link and image path strings.
 */
package ru.selvara.launcher

data class OwnedServerItem(
    val id: Int,
    val title: String,
    val ip: String,
    val port: Int,
    val description: String,
    val status: String,
    val playersOnline: Int,
    val playersMax: Int,
    val cityId: Int?,
    val websiteUrl: String,
    val discordUrl: String,
    val logoPath: String,
    val bannerPath: String
)
