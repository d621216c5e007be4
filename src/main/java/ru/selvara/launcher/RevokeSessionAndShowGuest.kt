package ru.selvara.launcher

// Revoking is best effort: the local token is cleared even if the request fails.
internal suspend fun MainActivity.revokeSessionAndShowGuest() {
    runCatching { api.revokeSession() }
    // The token is cleared before renderGuest runs.
    tokens.clearToken()
    statusText.text = ""
    renderGuest()
}
