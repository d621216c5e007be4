/*
 * Immutable record of one linked OAuth account: provider, username and a public flag.
 */
package ru.selvara.launcher

data class OAuthConnection(
    val provider: String,
    val username: String,
    val isPublic: Boolean
)
