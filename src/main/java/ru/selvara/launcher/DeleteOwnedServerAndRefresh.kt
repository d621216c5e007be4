/*
 * Deletes the owned server by id, then re-renders the list; any failure goes to cabinetError.
 */
package ru.selvara.launcher

internal suspend fun MainActivity.deleteOwnedServerAndRefresh(item: OwnedServerItem) {
    runCatching { api.deleteOwnedServer(item.id) }.onSuccess { renderOwnedServers() }.onFailure { cabinetError("Не удалось удалить сервер", it) }
}
