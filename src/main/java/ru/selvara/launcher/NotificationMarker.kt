/*
 * Marks one notification read by its id and re-renders notifications on success; failures are
 * ignored.
 */
package ru.selvara.launcher

internal class NotificationMarker(
    private val activity: MainActivity,
    private val item: AccountNotification
) {
    suspend fun markRead() {
        runCatching { activity.api.markNotificationRead(item.id) }
            .onSuccess { activity.renderNotifications() }
    }
}
