/*
 * Runs the update check with true, showing reported status in statusText, or the thrown
 * exception's message on failure.
 */
package ru.selvara.launcher

internal suspend fun MainActivity.checkForUpdatesAndShowStatus() {
    runCatching { 
        updateManager.check(true) { s -> statusText.text = s } 
    }.onFailure { e -> 
        statusText.text = "Проверка обновлений: ${e.message}" 
    }
}
