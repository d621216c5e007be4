/*
 * Bundles an ad reward's token, viewing seconds, ad URL and premium flag.
 */
package ru.selvara.launcher

data class MinecraftAdReward(
    val token: String,
    val durationSeconds: Int,
    val adUrl: String,
    val premium: Boolean
)
