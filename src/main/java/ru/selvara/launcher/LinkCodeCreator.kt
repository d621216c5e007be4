package ru.selvara.launcher

import java.util.concurrent.CancellationException

internal class LinkCodeCreator(private val activity: MainActivity) {
    suspend fun createLinkCode() {
        // Failures are reported as a cabinet error instead of being thrown to the caller;
        // cancellation still reaches it.
        runCatching { activity.api.createPlayerLinkCode() }
            .onSuccess { activity.showLinkCode(it) }
            .onFailure { if (it is CancellationException) throw it; activity.cabinetError("Не удалось создать код", it) }
    }
}
