package ru.selvara.launcher

import java.net.URI

object VoiceAvatarPolicy {
    /**
     * An https URL without user info is kept, a path starting with "/" is resolved against
     * ApiClient.BASE_URL, anything else gives null.
     */
    fun safeUrl(value: String): String? = runCatching {
        val uri = URI(value.trim())
        when {
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null -> uri.toString()
            uri.scheme == null && uri.rawAuthority == null && value.trim().startsWith("/") ->
                URI(ApiClient.BASE_URL).resolve(uri).toString()
            else -> null
        }
    }.getOrNull()
}
