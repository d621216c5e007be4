/*
 * Holds the URL, token, room and display name for joining voice.
 */
package ru.selvara.launcher

data class VoiceJoin(
    val url: String,
    val token: String,
    val room: String,
    val displayName: String,
)
