package ru.selvara.launcher

internal class LinkCodeCreator(private val activity: MainActivity) {
    suspend fun createLinkCode() {
        // Failures are reported as a cabinet error instead of being thrown to the caller.
        runCatching { activity.api.createPlayerLinkCode() }
            .onSuccess { activity.showLinkCode(it) }
            .onFailure { activity.cabinetError("Не удалось создать код", it) }
    }
}
