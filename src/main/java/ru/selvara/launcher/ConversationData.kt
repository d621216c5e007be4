/*
 * A conversation's user id, nickname, avatar and its list of direct messages.
 */
package ru.selvara.launcher

data class ConversationData(
    val userId: Int,
    val nickname: String,
    val avatar: String,
    val messages: List<DirectMessage>,
)
