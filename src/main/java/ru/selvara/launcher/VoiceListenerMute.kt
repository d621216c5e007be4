/*
 * Records that one user id has muted another for listening.
 */
package ru.selvara.launcher

data class VoiceListenerMute(
    val listenerUserId: Int,
    val mutedUserId: Int,
)
