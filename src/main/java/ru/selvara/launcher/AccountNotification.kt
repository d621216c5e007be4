package ru.selvara.launcher

/**
 * Plain value holder; equality and hashing use all seven fields.
 */
data class AccountNotification(
    val id: Long,
    val type: String,
    val title: String,
    val body: String,
    val targetUrl: String,
    val isRead: Boolean,
    val createdAt: String,
)
