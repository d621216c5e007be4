/*
 * Unit-checks the Minecraft rules: APK validation against the device and any installed game,
 * filtering of the download catalog, progress text, and the per-channel store of APK records. The
 * shared candidate is a valid stable APK whose signer and file hash share one value. Each test
 * copies it with a few changed fields, so every failure listed can be traced to one change.
 */
package ru.selvara.launcher

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MinecraftRulesTest {
    /**
     * Thirty-two repeats of two characters give 64 hex characters, the length of a SHA-256 digest
     * written in hex.
     */
    private val hash = "AB".repeat(32)
    private val candidate = MinecraftApkCandidate("com.mojang.minecraftpe", 10, 26, setOf("arm64-v8a"), setOf(hash), setOf(hash), 100, hash)

    @Test
    fun apkPolicyListsEveryFailure() {
        // With no game installed, API 34 and a matching ABI, the candidate yields an empty error
        // list.
        assertEquals(emptyList<String>(), MinecraftApkPolicy.validate(candidate, null, 34, setOf("arm64-v8a")))
        // validate collects every failure instead of stopping at the first one, in a fixed order:
        // package, hash, API level, 64-bit ABI, ABI match, installed name, signer and version
        // code. The lowercase hash counts as invalid. Installed code 11 against the APK's 10 gives
        // the downgrade error.
        val errors = MinecraftApkPolicy.validate(
            candidate.copy(packageName = "com.mojang.v123xxx", sha256 = hash.lowercase(), minSdk = 35, abis = setOf("armeabi-v7a")),
            MinecraftInstalledCandidate("com.mojang.minecraftpe", 11, setOf("CD".repeat(32)), setOf("CD".repeat(32))),
            34, setOf("arm64-v8a"),
        )
        assertEquals(listOf(
            "Выбран не Minecraft Bedrock: package должен быть com.mojang.minecraftpe.",
            "Не удалось вычислить корректный SHA-256 APK.",
            "APK требует Android API 35, устройство использует API 34.",
            "APK не содержит поддерживаемую 64-битную архитектуру.",
            "Архитектуры APK и устройства не совпадают.",
            "Установленный пакет Minecraft имеет неожиданное имя.",
            "Подпись APK не совпадает с подписью установленного Minecraft.",
            "Понижение версии запрещено Android: 10 < 11.",
        ), errors)
        // A signer history that includes the installed signer is accepted, so a rotated key still
        // validates. The installed code 9 is lower than 10, so there is no downgrade error.
        val rotated = candidate.copy(signerHistorySha256 = setOf(hash, "CD".repeat(32)))
        assertEquals(emptyList<String>(), MinecraftApkPolicy.validate(rotated,
            MinecraftInstalledCandidate("com.mojang.minecraftpe", 9, setOf("CD".repeat(32)), emptySet()), 34, setOf("arm64-v8a")))
    }

    @Test
    fun downloadPolicyKeepsOneEntryPerBuildWithThePreferredAbi() {
        fun release(id: String, code: Long, abi: String) =
            MinecraftDownload(id, MinecraftReleaseChannel.STABLE, "1.$code", code, "com.mojang.minecraftpe", abi, 1, "", "", "")
        val catalog = MinecraftCatalog(false, listOf(release("a", 1, "x86_64"), release("b", 2, "x86_64"), release("c", 2, "arm64-v8a")))
        // Build 2 exists for both ABIs, and arm64 wins because it comes first in the device list.
        // Build 1 exists only for x86_64 and is kept. Higher version codes come first, giving c
        // then a.
        val releases = MinecraftDownloadPolicy.releases(catalog, MinecraftReleaseChannel.STABLE, listOf("arm64-v8a", "x86_64"))
        assertEquals(listOf("c", "a"), releases.map { it.id })
        assertEquals("a", MinecraftDownloadPolicy.selected(releases, "a")?.id)
        // An unknown id falls back to the first release, and an empty list gives null.
        assertEquals("c", MinecraftDownloadPolicy.selected(releases, "gone")?.id)
        assertNull(MinecraftDownloadPolicy.selected(emptyList(), null))
        assertEquals(emptyList<MinecraftDownload>(), MinecraftDownloadPolicy.releases(null, MinecraftReleaseChannel.STABLE, listOf("x86_64")))
        assertTrue(MinecraftDownloadPolicy.officialUrl(MinecraftReleaseChannel.BETA).endsWith("/testing/com.mojang.minecraftpe"))
    }

    @Test
    fun transferProgressText() {
        // 52_428_800 of 104_857_600 bytes is 50 of 100 MiB, so МБ here means 1024 × 1024 bytes.
        assertEquals("50% · 50 из 100 МБ", MinecraftTransferProgress(52_428_800, 104_857_600).text)
        // A byte count above the total is capped at 100%, and the text switches to the
        // verification message.
        assertEquals("Скачано 100% · проверяем APK…", MinecraftTransferProgress(200, 100).text)
        assertEquals("3 МБ · размер уточняется", MinecraftTransferProgress(3_145_728, null).text)
        // A negative byte count clamps to 0%, and a total of zero gives no percent at all rather
        // than a division by zero.
        assertEquals(0, MinecraftTransferProgress(-5, 10).percent)
        assertNull(MinecraftTransferProgress(5, 0).percent)
    }

    @Test
    fun storeReloadsItsRecordWhileTheFileExistsAndKeepsThePackageHint() {
        val store = MinecraftApkStore(RuntimeEnvironment.getApplication())
        val file = File.createTempFile("stable", ".apk").apply { writeText("apk") }
        val info = MinecraftApkInfo(MinecraftReleaseChannel.STABLE, "com.mojang.minecraftpe", "1.21.51", 7, 26, 34,
            setOf("x86_64", "arm64-v8a"), setOf(hash), setOf(hash), 3, hash, file.path)
        store.save(info)
        assertEquals(info, store.load(MinecraftReleaseChannel.STABLE))
        assertNull(store.load(MinecraftReleaseChannel.BETA))
        store.remove(MinecraftReleaseChannel.STABLE)
        assertNull(store.load(MinecraftReleaseChannel.STABLE))
        assertEquals("com.mojang.minecraftpe", store.packageHint(MinecraftReleaseChannel.STABLE))
        store.save(info)
        file.delete()
        assertNull(store.load(MinecraftReleaseChannel.STABLE))
    }
}
