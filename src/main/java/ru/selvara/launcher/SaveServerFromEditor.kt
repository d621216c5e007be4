/*
 * Builds a server item from the editor fields and saves it through the API, then shows success and
 * re-renders the owned servers.
 */
package ru.selvara.launcher

import android.widget.EditText
import android.widget.Spinner

internal suspend fun MainActivity.saveServerFromEditor(
    server: OwnedServerItem?,
    title: EditText,
    ip: EditText,
    port: EditText,
    description: EditText,
    data: OwnedServersData,
    city: Spinner,
    website: EditText,
    discord: EditText,
) {
    // A null server gives id 0, status "offline" and zero players; an unparsable port becomes
    // 19132; spinner position 0 gives index -1, so the city is null, while position 2 picks
    // cities[1].
    val saved = OwnedServerItem(
        id = server?.id ?: 0,
        title = value(title),
        ip = value(ip),
        port = value(port).toIntOrNull() ?: 19132,
        description = value(description),
        status = server?.status ?: "offline",
        playersOnline = server?.playersOnline ?: 0,
        playersMax = server?.playersMax ?: 0,
        cityId = data.cities.getOrNull(city.selectedItemPosition - 1)?.id,
        websiteUrl = value(website),
        discordUrl = value(discord),
        logoPath = server?.logoPath.orEmpty(),
        bannerPath = server?.bannerPath.orEmpty(),
    )

    runCatching { api.saveOwnedServer(saved) }
        .onFailure {
            cabinetError("Не удалось сохранить сервер", it)
            // The early return keeps a failed save from showing the success status.
            return
        }

    statusText.text = "Сервер сохранён."
    renderOwnedServers()
}
