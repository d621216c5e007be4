/*
 * Covers the settings screen, the self-update flow and the rules inside LauncherPreferences.
 * checkForUpdate dismisses the start-up prompt, then checks for and downloads the update from
 * settings. installers picks started intents with the APK MIME type. The preference tests write
 * raw values into launcher_preferences to check clamping, defaults and a one-time migration.
 */
package ru.selvara.launcher

import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.selvara.launcher.stubs.Phone
import ru.selvara.launcher.stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Path of the served update APK; the same file name under apks is the local copy compared byte
     * for byte.
     */
    private val update = "android/SelvaRa-Launcher-1.0.31.apk"

    private fun Phone.installers() = started.filter { it.type == "application/vnd.android.package-archive" }

    private fun Phone.checkForUpdate() = apply {
        // Позже closes the update prompt shown at start, so the settings tab can be tapped.
        tap("Позже")
        tap("Настройки")
        tap("Проверить обновления")
        tap("Скачать и установить")
    }

    @Test
    fun settingsAreSavedAndShownAgain() = Phone(signedIn = true).use { phone ->
        phone.tap("Позже")
        phone.tap("Настройки")
        phone.tap("Показывать офлайн-серверы")
        phone.tap("Проверять обновления при запуске")
        // Position 20 is shown as 80%, so the seek position is not the percentage itself.
        phone.seek(20)
        phone.await("Размер оверлея: 80%")
        // The gamertag is trimmed on save, and Preview in the picker is stored as the BETA
        // channel.
        phone.type("Gamertag Minecraft", "  SelvaCraft  ")
        phone.select("Preview")
        phone.tap("Сохранить")
        phone.await("Настройки сохранены.")
        val saved = LauncherPreferences(phone.app)
        assertEquals(listOf(true, false, 80, "SelvaCraft", MinecraftReleaseChannel.BETA),
            listOf(saved.showOfflineServers, saved.autoCheckUpdates, saved.overlayScale, saved.minecraftGamertag, saved.minecraftReleaseChannel))
        phone.tap("Серверы")
        phone.tap("Настройки")
        // Checkboxes show as ☑ or ☐ and field values in brackets, which is how the reopened screen
        // is compared.
        assertTrue(phone.texts().containsAll(listOf("☑ Показывать офлайн-серверы", "☐ Проверять обновления при запуске",
            "Размер оверлея: 80%", "[SelvaCraft]", "[Preview ▾]")))
    }

    @Test
    fun updateIsDownloadedVerifiedAndHandedToTheInstaller() = Phone(signedIn = true).checkForUpdate().use { phone ->
        phone.await("APK проверен. Подтвердите установку Android.")
        val install = phone.installers().single()
        // The APK is exposed by the updates content provider, and reading it through the resolver
        // must give the same bytes as the local copy.
        assertEquals("content://ru.selvara.launcher.updates/updates/SelvaRa-Launcher-1.0.31.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val bytes = phone.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertEquals(File("stubs/$update".replace("android/", "apks/")).readBytes().toList(), bytes.toList())
    }

    @Test
    fun corruptedUpdateIsRefused() = Phone(signedIn = true).use { phone ->
        phone.server.served[update] = phone.server.served.getValue(update).copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        phone.checkForUpdate()
        phone.await("Обновление: SHA-256 APK не совпадает.")
        assertTrue(phone.installers().isEmpty())
        assertFalse(File(phone.app.cacheDir, "updates/SelvaRa-Launcher-1.0.31.apk").exists())
    }

    @Test
    fun automaticCheckAtStartFollowsTheSettingAndStaysQuietWhenUpToDate() {
        // With default settings, the start-up check runs and shows no up-to-date message when
        // there is nothing new; turning the setting off stops the request entirely.
        Phone(StandInServer().apply { updateAvailable = false }).use { phone ->
            assertTrue(phone.server.requests.contains("GET api/products/android/latest"))
            assertFalse(phone.windows().flatMap(phone::texts).any { "актуальная версия" in it })
        }
        LauncherPreferences(RuntimeEnvironment.getApplication()).autoCheckUpdates = false
        Phone().use { phone ->
            assertFalse(phone.server.requests.contains("GET api/products/android/latest"))
        }
    }

    @Test
    fun preferencesClampTheOverlayScaleAndMigrateOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Scale 10 is below range and NIGHTLY is not a known channel.
        app.getSharedPreferences("launcher_preferences", 0).edit()
            .putBoolean("auto_connect_last_server", true).putBoolean("overlay_enabled", false)
            .putInt("overlay_scale", 10).putString("minecraft_release_channel", "NIGHTLY").commit()
        // On first load, the stored auto-connect and overlay flags are replaced by false and true,
        // scale 10 is raised to 60, and the unknown channel falls back to STABLE.
        val preferences = LauncherPreferences(app)
        assertEquals(listOf(false, true, 60, MinecraftReleaseChannel.STABLE),
            listOf(preferences.autoConnectLastServer, preferences.overlayEnabled, preferences.overlayScale, preferences.minecraftReleaseChannel))
        preferences.autoConnectLastServer = true
        preferences.overlayEnabled = false
        preferences.overlayScale = 500
        preferences.minecraftGamertag = " " + "x".repeat(100)
        // A second instance keeps the values written after migration, so the migration does not
        // run again. 500 is lowered to 160, and the 101-character gamertag is trimmed and cut to
        // 80.
        val again = LauncherPreferences(app)
        assertEquals(listOf(true, false, 160, 80), listOf(again.autoConnectLastServer, again.overlayEnabled, again.overlayScale, again.minecraftGamertag.length))
    }
}
