/*
 * Holds one poll result: a status string and an optional access token.
 */
package ru.selvara.launcher

data class LinkPoll(
    val status: String,
    val accessToken: String?
)
