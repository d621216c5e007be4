package ru.selvara.launcher

/**
 * badge is the text shown on a server's channel label.
 */
enum class ServerReleaseChannel(val badge: String) {
    STABLE("STABLE"),
    PREVIEW("PREVIEW"),
}
