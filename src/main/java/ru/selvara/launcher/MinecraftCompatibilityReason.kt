/*
 * Lists compatibility reasons: an older version, or a stable/preview mismatch with a server.
 */
package ru.selvara.launcher

enum class MinecraftCompatibilityReason {
    VERSION_OLDER,
    SERVER_REQUIRES_PREVIEW,
    PREVIEW_CLIENT_FOR_STABLE_SERVER,
}
