/*
 * Sends body to userId through activity.api, re-renders that conversation on success, and
 * otherwise reports a cabinet error without rethrowing.
 */
package ru.selvara.launcher

internal class ConversationMessageSender(
    private val activity: MainActivity,
    private val userId: Int,
    private val body: String
) {
    suspend fun sendMessage() {
        runCatching { activity.api.sendMessage(userId, body) }
            .onSuccess { activity.renderConversation(userId) }
            .onFailure { activity.cabinetError("Не удалось отправить сообщение", it) }
    }
}
