/*
 * A conversation list entry: user, avatar path, last message, its time and unread count.
 */
package ru.selvara.launcher

data class ConversationItem(
    val userId: Int,
    val nickname: String,
    val avatarPath: String,
    val lastMessage: String,
    val lastAt: String,
    val unreadCount: Int,
)
