/*
 * Unlinks the player profile by id, then re-renders connections; any failure goes to cabinetError.
 */
package ru.selvara.launcher

internal suspend fun MainActivity.unlinkPlayerAndRefresh(link: PlayerAccountLink) {
    runCatching { api.unlinkPlayer(link.id) }.onSuccess { renderConnections() }.onFailure { cabinetError("Не удалось отвязать профиль", it) }
}
