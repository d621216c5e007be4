/*
 * Unit tests for server channel detection, version comparison, compatibility reasons and the
 * launch decision. resolve takes an explicit channel followed by text fields that may carry
 * channel markers. compatibilityReason checks channels before versions. MinecraftLaunchPolicy
 * picks the best catalog release for the device's ABIs and compares it with the installed game.
 */
package ru.selvara.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerRulesTest {
    @Test
    fun explicitChannelWinsOverTheMarkersInTheServersText() {
        // An explicit channel, trimmed and matched regardless of case, beats beta and preview
        // markers in the other fields.
        assertEquals(ServerReleaseChannel.STABLE, ServerChannelPolicy.resolve(" Release ", "1.21 beta", "Preview", null))
        assertEquals(ServerReleaseChannel.PREVIEW, ServerChannelPolicy.resolve("INSIDER", null, null, null))
        // With a blank channel, a marker in the server's text selects preview; an unknown channel
        // name falls back to stable.
        assertEquals(ServerReleaseChannel.PREVIEW, ServerChannelPolicy.resolve("", "1.21.60", "Бета-сервер", "online"))
        assertEquals(ServerReleaseChannel.STABLE, ServerChannelPolicy.resolve("unknown", null, null, null))
    }

    @Test
    fun versionsCompareByNumberAndChannelsAreCheckedFirst() {
        // Parts compare as numbers, so 9 is below 10, and trailing zero parts are equal. A version
        // with a non-numeric part is not reported as older.
        assertTrue(MinecraftVersionPolicy.isOlder("1.21.9", "1.21.10"))
        assertFalse(MinecraftVersionPolicy.isOlder("1.21", "1.21.0.0"))
        assertFalse(MinecraftVersionPolicy.isOlder("1.20.beta", "1.21"))
        // With no client channel given, it is read from the client's version text: a plain number
        // counts as stable, while the same text with "preview" passes.
        assertEquals(MinecraftCompatibilityReason.SERVER_REQUIRES_PREVIEW,
            MinecraftVersionPolicy.compatibilityReason("1.20.0", null, "1.21.60", ServerReleaseChannel.PREVIEW))
        assertNull(MinecraftVersionPolicy.compatibilityReason("1.21.60 preview", null, "1.21.60", ServerReleaseChannel.PREVIEW))
        // A beta client on a stable server fails on channel even with equal versions; only
        // same-channel pairs reach the version comparison.
        assertEquals(MinecraftCompatibilityReason.PREVIEW_CLIENT_FOR_STABLE_SERVER,
            MinecraftVersionPolicy.compatibilityReason("1.21.50", MinecraftReleaseChannel.BETA, "1.21.50", ServerReleaseChannel.STABLE))
        assertEquals(MinecraftCompatibilityReason.VERSION_OLDER,
            MinecraftVersionPolicy.compatibilityReason("1.21.40", MinecraftReleaseChannel.STABLE, "1.21.50", ServerReleaseChannel.STABLE))
    }

    @Test
    fun launchActionAndReleaseFollowTheInstalledGameAndTheDevicesAbis() {
        fun release(code: Long, abi: String, name: String = "1.21.$code", pkg: String = "com.mojang.minecraftpe") =
            MinecraftDownload("id$code$abi", MinecraftReleaseChannel.STABLE, name, code, pkg, abi, 1, "", "", "")
        val catalog = MinecraftCatalog(false, listOf(release(50, "x86_64"), release(51, "x86_64"), release(51, "arm64-v8a"),
            release(60, "armeabi-v7a"), release(70, "arm64-v8a").copy(channel = MinecraftReleaseChannel.BETA)))
        // The beta release and the armeabi-v7a build are excluded. Version 51 exists for both
        // allowed ABIs, and the preferred arm64 build wins over the older 50.
        val best = MinecraftLaunchPolicy.release(catalog, MinecraftReleaseChannel.STABLE, listOf("arm64-v8a", "x86_64"))
        assertEquals("id51arm64-v8a", best?.id)
        val installed = InstalledMinecraftInfo("com.mojang.minecraftpe", "1.21.50", 50, emptySet(), emptySet())
        assertEquals(MinecraftLaunchAction.INSTALL, MinecraftLaunchPolicy.action(null, best))
        // Installed code 50 below 51 gives UPDATE, equal codes give PLAY, and nothing installed
        // gives INSTALL.
        assertEquals(MinecraftLaunchAction.UPDATE, MinecraftLaunchPolicy.action(installed, best))
        assertEquals(MinecraftLaunchAction.PLAY, MinecraftLaunchPolicy.action(installed.copy(versionCode = 51), best))
        // A different installed package gives UPDATE even though the release code 1 is lower, so
        // the package name is compared before the version code.
        assertEquals(MinecraftLaunchAction.UPDATE,
            MinecraftLaunchPolicy.action(installed.copy(packageName = "com.mojang.v1216024xxx"), release(1, "arm64-v8a", "1.21.51")))
        // With no release available, an installed game can still be played.
        assertEquals(MinecraftLaunchAction.PLAY, MinecraftLaunchPolicy.action(installed, null))
    }
}
