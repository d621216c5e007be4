/*
 * Picks a server's release channel. A recognised explicit value decides it; otherwise the version,
 * title and status text are searched for preview markers, and the result is STABLE if none is
 * found.
 */
package ru.selvara.launcher

object ServerChannelPolicy {
    private val PREVIEW_MARKERS = listOf(
        "preview",
        "beta",
        "experimental",
        "insider",
        "превью",
        "предпросмотр",
        "бета",
        "эксперимент"
    )

    fun resolve(
        explicit: String?,
        bedrockVersion: String?,
        title: String?,
        status: String?
    ): ServerReleaseChannel {
        // The value is trimmed and lowercased, so " Beta " gives PREVIEW; null or unrecognised
        // values fall through.
        when (explicit.orEmpty().trim().lowercase()) {
            "preview", "experimental", "beta", "insider" -> return ServerReleaseChannel.PREVIEW
            "stable", "release", "production" -> return ServerReleaseChannel.STABLE
        }

        // No recognised explicit channel: look for preview markers in the server's descriptive fields
        val signature = listOfNotNull(bedrockVersion, title, status)
            .joinToString(" ")
            .lowercase()
        // This is a plain substring match, so the title "Summer Beta Event" gives PREVIEW;
        // all-null fields give STABLE.
        return if (PREVIEW_MARKERS.any { signature.contains(it) }) {
            ServerReleaseChannel.PREVIEW
        } else {
            ServerReleaseChannel.STABLE
        }
    }
}
