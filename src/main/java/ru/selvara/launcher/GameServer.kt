/*
 * Immutable server listing entry whose computed properties derive a connection address, a display
 * location and an online flag from its stored fields.
 */
package ru.selvara.launcher

data class GameServer(
    val id: Int,
    val title: String,
    val ip: String,
    val port: Int,
    val logo: String,
    val status: String,
    val playersOnline: Int,
    val playersMax: Int,
    val pingMs: Int?,
    val panelManaged: Boolean,
    val ownerVerified: Boolean,
    val voiceOnline: Int,
    val rating: Int,
    val serverChannel: ServerReleaseChannel,
    val bedrockProtocol: Int?,
    val bedrockVersion: String,
    val description: String = "",
    val city: String = "",
    val region: String = "",
    val ownerNickname: String = "",
    val banner: String = "",
) {
    val address: String get() = "$ip:$port"
    /**
     * Drops blank parts, so city "" with region "North" yields "North", and both blank yields an
     * empty string.
     */
    val location: String get() = listOf(city, region).filter { it.isNotBlank() }.joinToString(", ")
    /**
     * Comparison ignores case, so "ONLINE" counts and every other status reads as offline.
     */
    val isOnline: Boolean get() = status.equals("online", true)
}
