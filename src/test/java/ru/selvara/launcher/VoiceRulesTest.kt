/*
 * Checks the voice room's avatar rules: which addresses VoiceAvatarPolicy.safeUrl keeps or turns
 * to null, and which avatar VoiceAvatars.fromMetadata takes from a participant's metadata JSON.
 */
package ru.selvara.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    @Test
    fun avatarUrlsAreHttpsOrTheApisOwnPaths() {
        assertEquals("https://cdn.example/a.png", VoiceAvatarPolicy.safeUrl("https://cdn.example/a.png"))
        // A path that starts with a single slash becomes an https address on launcher-api.example.
        assertEquals("https://launcher-api.example/uploads/a.png", VoiceAvatarPolicy.safeUrl("/uploads/a.png"))
        // Each rejected input is also the assertion message, so a failure names the input that got
        // through.
        listOf("http://cdn.example/a.png", "https://user:pw@cdn.example/a.png", "//evil.example/a.png", "uploads/a.png", "javascript:x", "")
            .forEach { assertNull(it, VoiceAvatarPolicy.safeUrl(it)) }
    }

    @Test
    fun avatarFromMetadataTakesTheFirstSafeKey() {
        // The empty "avatar" value is passed over, so "avatarUrl" wins over the later
        // "avatarPath".
        assertEquals("https://launcher-api.example/u/7.png", VoiceAvatars.fromMetadata("""{"avatar":"","avatarUrl":"/u/7.png","avatarPath":"/u/8.png"}"""))
        // An unsafe address, text that is not JSON, and null all give an empty string rather than
        // null.
        assertEquals("", VoiceAvatars.fromMetadata("""{"avatar":"http://plain.example/7.png"}"""))
        assertEquals("", VoiceAvatars.fromMetadata("not json"))
        assertEquals("", VoiceAvatars.fromMetadata(null))
    }
}
