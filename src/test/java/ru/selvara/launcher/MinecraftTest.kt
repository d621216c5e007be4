/*
 * Exercises the Minecraft section end to end: the ad-gated download, APK import with channel
 * checks, and a first install through the Android installer followed by launch. openSection waits
 * for the import button before each test continues. Results are checked on screen, through
 * MinecraftApkStore, and through the server's recorded requests and the started intents.
 */
package ru.selvara.launcher

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selvara.launcher.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class MinecraftTest {
    private fun Phone.openSection() = apply {
        await("Minecraft")
        tap("Minecraft")
        await("Импортировать APK")
    }

    @Test
    fun downloadBehindTheAdEndsWithAVerifiedStoredApk() = Phone(signedIn = true).openSection().use { phone ->
        phone.server.adSeconds = 1
        phone.tap("Установить")
        // Cancelling before the ad must send neither an ad completion nor any download request,
        // even after two seconds of settling.
        phone.tap("Отмена")
        phone.settle(2_000)
        assertTrue(phone.server.requests.none { "ad/complete" in it || "download" in it })
        phone.tap("Установить")
        phone.await("Реклама продолжается… осталось 1 с")
        phone.await("% · 0 из 0 МБ")
        phone.await("APK скачан и проверен. Можно установить через Android.")
        val stored = MinecraftApkStore(phone.app).load(MinecraftReleaseChannel.STABLE)!!
        assertEquals("1.21.51" to 972105101L, stored.versionName to stored.versionCode)
        // The stored APK must match the served file byte for byte.
        assertEquals(File("stubs/apks/minecraft-1.21.51.apk").readBytes().toList(), File(stored.filePath).readBytes().toList())
        // The download path is taken from the recorded requests themselves, so only their presence
        // is asserted, not their order.
        assertTrue(phone.server.requests.containsAll(listOf("POST api/player-launcher/minecraft/ad/start",
            "POST api/player-launcher/minecraft/ad/complete", "GET ${phone.server.requests.last { "download" in it }.substringAfter(' ')}")))
        phone.await("Проверенный APK: 1.21.51 (972105101), 0 МБ")
    }

    @Test
    fun importRejectsAWrongFileKeepsTheRightOneAndClears() = Phone(signedIn = true).openSection().use { phone ->
        phone.tap("Preview")
        phone.tap("Импортировать APK")
        // The file picker is started with the APK MIME type.
        assertEquals(MinecraftApkManager.APK_MIME, phone.started.last().type)
        phone.pick(File("stubs/apks/not-minecraft.apk"))
        phone.await("Выбран не Minecraft Bedrock: package должен быть com.mojang.minecraftpe.")
        // A rejected file leaves no stored record.
        assertNull(MinecraftApkStore(phone.app).load(MinecraftReleaseChannel.BETA))
        phone.tap("Импортировать APK")
        phone.pick(File("stubs/apks/minecraft-1.21.51.apk"))
        phone.await("APK не соответствует выбранному каналу Stable / бета-клон.")
        phone.tap("Импортировать APK")
        phone.pick(File("stubs/apks/minecraft-preview-1.21.60.24.apk"))
        phone.await("APK 1.21.60.24 импортирован и проверен.")
        assertEquals("com.mojang.v1216024xxx", MinecraftApkStore(phone.app).load(MinecraftReleaseChannel.BETA)?.packageName)
        phone.tap("Очистить APK")
        phone.await("Проверенный APK: нет")
        assertNull(MinecraftApkStore(phone.app).load(MinecraftReleaseChannel.BETA))
    }

    @Test
    fun firstInstallAsksToConfirmTheSignerThenHandsTheApkToTheInstaller() = Phone(signedIn = true).openSection().use { phone ->
        phone.tap("Импортировать APK")
        phone.pick(File("stubs/apks/minecraft-1.21.51.apk"))
        phone.await("APK 1.21.51 импортирован и проверен.")
        val signer = MinecraftApkStore(phone.app).load(MinecraftReleaseChannel.STABLE)!!.signerSha256.single()
        phone.tap("Установить")
        // Before installing, a dialog shows the signer digest for the user to confirm; cancelling
        // it starts no installer view intent.
        phone.await(signer)
        phone.tap("Отмена")
        assertTrue(phone.started.none { it.type == MinecraftApkManager.APK_MIME && it.action == Intent.ACTION_VIEW })
        phone.tap("Установить")
        phone.tap("Подпись верна")
        val install = phone.started.last()
        // The installer receives a content URI under minecraft_apks with read permission granted,
        // not a file path.
        assertEquals("content://ru.selvara.launcher.updates/minecraft_apks/", install.dataString!!.substringBeforeLast('/') + "/")
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("com.mojang.minecraftpe", phone.install().packageName)
        phone.tap("Серверы")
        phone.tap("Minecraft")
        // Reopening the section re-reads the installed version after the install.
        phone.await("Установлено: 1.21.51 (972105101)")
        phone.tap("Играть")
        // Играть launches the game package directly by component.
        assertEquals("com.mojang.minecraftpe", phone.started.last().component?.packageName)
    }
}
