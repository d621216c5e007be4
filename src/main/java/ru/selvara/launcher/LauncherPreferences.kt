/*
 * Stores launcher settings in a private SharedPreferences file and exposes each one as a property.
 * Every getter reads the stored value and every setter writes it with apply(), so nothing is
 * cached in this object. Building an instance runs one-time migrations, guarded by marker flags,
 * before any property is used.
 */
package ru.selvara.launcher

import android.content.Context

class LauncherPreferences(context: Context) {
    private val values = context.getSharedPreferences("launcher_preferences", Context.MODE_PRIVATE)

    var autoConnectLastServer: Boolean
        get() = values.getBoolean("auto_connect_last_server", false)
        set(value) = values.edit().putBoolean("auto_connect_last_server", value).apply()

    var autoCheckUpdates: Boolean
        get() = values.getBoolean("auto_check_updates", true)
        set(value) = values.edit().putBoolean("auto_check_updates", value).apply()

    var overlayEnabled: Boolean
        get() = values.getBoolean("overlay_enabled", true)
        set(value) = values.edit().putBoolean("overlay_enabled", value).apply()

    var showVoiceAvatars: Boolean
        get() = values.getBoolean("show_voice_avatars", true)
        set(value) = values.edit().putBoolean("show_voice_avatars", value).apply()

    var showVoiceNames: Boolean
        get() = values.getBoolean("show_voice_names", true)
        set(value) = values.edit().putBoolean("show_voice_names", value).apply()

    /**
     * Clamped on both read and write. A stored 200 reads back as 160, a set of 40 stores 60, and
     * the default of 100 already lies in range.
     */
    var overlayScale: Int
        get() = values.getInt("overlay_scale", 100).coerceIn(60, 160)
        set(value) = values.edit().putInt("overlay_scale", value.coerceIn(60, 160)).apply()

    var showOnlySpeakers: Boolean
        get() = values.getBoolean("show_only_speakers", false)
        set(value) = values.edit().putBoolean("show_only_speakers", value).apply()

    var showOfflineServers: Boolean
        get() = values.getBoolean("show_offline_servers", false)
        set(value) = values.edit().putBoolean("show_offline_servers", value).apply()

    /**
     * Written trimmed and cut to 80 characters. Reading trims again and turns a missing value into
     * an empty string.
     */
    var minecraftGamertag: String
        get() = values.getString("minecraft_gamertag", "").orEmpty().trim()
        set(value) = values.edit().putString("minecraft_gamertag", value.trim().take(80)).apply()

    var lastServerId: Int
        get() = values.getInt("last_server_id", 0)
        set(value) = values.edit().putInt("last_server_id", value).apply()

    /**
     * A missing key falls back to the name of STABLE. A stored name that matches no constant makes
     * valueOf throw, and runCatching turns that into STABLE.
     */
    var minecraftReleaseChannel: MinecraftReleaseChannel
        get() = runCatching { MinecraftReleaseChannel.valueOf(values.getString("minecraft_release_channel", null) ?: MinecraftReleaseChannel.STABLE.name) }
            .getOrDefault(MinecraftReleaseChannel.STABLE)
        set(value) = values.edit().putString("minecraft_release_channel", value.name).apply()

    /**
     * Each block forces one setting and sets its marker in the same edit, so it runs only while
     * the marker is unset. Later changes the user makes to that setting are then kept.
     */
    init {
        if (!values.getBoolean("safe_autoplay_defaults_v1", false)) {
            values.edit()
                .putBoolean("auto_connect_last_server", false)
                .putBoolean("safe_autoplay_defaults_v1", true)
                .apply()
        }
        if (!values.getBoolean("overlay_recovery_v104", false)) {
            values.edit()
                .putBoolean("overlay_enabled", true)
                .putBoolean("overlay_recovery_v104", true)
                .apply()
        }
    }
}
