package ru.selvara.launcher

import android.content.Context
import java.util.UUID

/**
 * Keeps the launcher access token and a device id made once and kept for this install.
 */
class TokenStore(context: Context) {
    private val values = context.getSharedPreferences("launcher_tokens", Context.MODE_PRIVATE)

    fun loadToken(): String? = values.getString("access_token", null)?.takeIf(String::isNotBlank)

    fun saveToken(token: String) = values.edit().putString("access_token", token).apply()

    fun clearToken() = values.edit().remove("access_token").apply()

    fun deviceId(): String = values.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { values.edit().putString("device_id", it).apply() }
}
