/*
 * One chat message with an optional parent id and per-message edit and delete flags.
 */
package ru.selvara.launcher

data class ChatMessage(
    val id: Long,
    val parentId: Long?,
    val nickname: String,
    val body: String,
    val createdAt: String,
    val canEdit: Boolean,
    val canDelete: Boolean,
)
