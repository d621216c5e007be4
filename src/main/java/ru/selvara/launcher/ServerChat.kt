/*
 * Holds a chat state: whether posting is allowed, an optional ban end, and the messages.
 */
package ru.selvara.launcher

data class ServerChat(
    val canPost: Boolean,
    val bannedUntil: String?,
    val messages: List<ChatMessage>
)
