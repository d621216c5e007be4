/*
 * Immutable record of one direct message, carrying the sender's display details alongside it.
 */
package ru.selvara.launcher

data class DirectMessage(
    val id: Long,
    val senderId: Int,
    val recipientId: Int,
    val body: String,
    val createdAt: String,
    val senderNickname: String,
    val senderAvatarPath: String,
)
