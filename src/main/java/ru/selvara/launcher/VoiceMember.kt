/*
 * Describes a voice member's name, avatar and speaking state.
 */
package ru.selvara.launcher

data class VoiceMember(
    val name: String,
    val avatar: String,
    val speaking: Boolean,
)
