/*
 * Groups in-game user ids with the listener mutes for a room.
 */
package ru.selvara.launcher

data class VoiceRoomAwareness(
    val inGameUserIds: Set<Int>,
    val listenerMutes: List<VoiceListenerMute>,
)
