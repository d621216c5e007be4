package ru.selvara.launcher

/**
 * Numeric Minecraft version comparison and release channel checks.
 */
object MinecraftVersionPolicy {
    /** True when the first differing numeric component of the installed version is lower than the server's. */
    fun isOlder(installed: String?, server: String?): Boolean {
        val left = parts(installed) ?: return false
        val right = parts(server) ?: return false
        return left.zip(right).firstOrNull { it.first != it.second }?.let { it.first < it.second } == true
    }

    /** Reason why the installed client does not fit the server, or null when it fits. */
    fun compatibilityReason(
        installedVersion: String?,
        installedChannel: MinecraftReleaseChannel?,
        serverVersion: String?,
        serverChannel: ServerReleaseChannel
    ): MinecraftCompatibilityReason? {
        // An explicit channel wins. Text inference only ever yields BETA or null.
        val actualChannel = installedChannel ?: channelFromVersionText(installedVersion)
        return when {
            // Channel checks run before the version check, so a channel mismatch is reported even
            // when the version is also older.
            serverChannel == ServerReleaseChannel.PREVIEW && actualChannel != MinecraftReleaseChannel.BETA ->
                MinecraftCompatibilityReason.SERVER_REQUIRES_PREVIEW
            serverChannel == ServerReleaseChannel.STABLE && actualChannel == MinecraftReleaseChannel.BETA ->
                MinecraftCompatibilityReason.PREVIEW_CLIENT_FOR_STABLE_SERVER
            isOlder(installedVersion, serverVersion) -> MinecraftCompatibilityReason.VERSION_OLDER
            else -> null
        }
    }

    internal fun channelFromVersionText(value: String?): MinecraftReleaseChannel? {
        val text = value.orEmpty().lowercase()
        return if ("clone" in text || "preview" in text || "beta" in text || "превью" in text || "бета" in text) {
            MinecraftReleaseChannel.BETA
        } else {
            null
        }
    }

    private fun parts(value: String?): List<Int>? {
        if (value.isNullOrBlank()) return null
        // Any non-numeric part, e.g. "1.20.beta", makes isOlder false. Parts past the fourth are
        // ignored.
        val values = value.split('.').take(4).map { it.toIntOrNull() ?: return null }.toMutableList()
        while (values.size < 4) values.add(0)
        return values
    }
}
