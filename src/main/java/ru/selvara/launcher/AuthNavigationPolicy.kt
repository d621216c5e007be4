/*
 * Decides which URLs the sign-in flow may open and builds the entry URL for each sign-in method,
 * all on one HTTPS host.
 */
package ru.selvara.launcher

import java.net.URI
import java.net.URLEncoder

object AuthNavigationPolicy {
    /**
     * A URL that fails to parse counts as untrusted, and port -1 means no port was given, so only
     * the default or 443 passes.
     */
    fun trusted(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" &&
            uri.host == "launcher.example" &&
            uri.rawUserInfo == null &&
            uri.port in listOf(-1, 443)
    }.getOrDefault(false)

    fun social(url: String): Boolean =
        trusted(url) && runCatching { URI(url).path in setOf("/auth/vk", "/auth/yandex", "/auth/telegram") }.getOrDefault(false)

    fun entry(loginUrl: String, method: String): String {
        require(trusted(loginUrl)) { "Недопустимый адрес входа" }
        val uri = URI(loginUrl)
        // Path plus query are encoded for the return parameter, e.g. /login?x=1 becomes
        // %2Flogin%3Fx%3D1.
        val returnTarget = URLEncoder.encode(uri.rawPath + uri.rawQuery?.let { "?$it" }.orEmpty(), "UTF-8")
        return when (method) {
            "login" -> loginUrl
            "register" -> "https://launcher.example/register?ReturnUrl=$returnTarget"
            "vk", "yandex", "telegram" -> "https://launcher.example/auth/$method?returnUrl=$returnTarget"
            else -> throw IllegalArgumentException("Неизвестный способ входа")
        }
    }
}
