/*
 * Holds a login URL with its expiry and poll interval values.
 */
package ru.selvara.launcher

data class LinkStart(
    val loginUrl: String,
    val expiresIn: Int,
    val pollInterval: Int
)
