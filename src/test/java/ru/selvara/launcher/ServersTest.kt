/*
 * Drives the server list and server details through the UI. It covers the channel filters and the
 * offline toggle, the connect intent and voice room behind the play button, the channel-mismatch
 * and missing-game cases, auto-connect at start, and server chat. The helpers read texts from the
 * activity window, collect intents with the minecraft scheme, and register the stable APK's
 * package as installed.
 */
package ru.selvara.launcher

import android.content.Intent
import android.content.pm.PackageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.selvara.launcher.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * Reads only the activity's own window, so dialogs in other windows are not included.
     */
    private fun Phone.shown() = texts(activity.window.decorView)

    private fun Phone.connects() = started.filter { it.data?.scheme == "minecraft" }

    private fun Phone.withGame() = apply { installPackage(File("stubs/apks/minecraft-1.21.51.apk")) }

    @Test
    fun listIsFilteredAndHidesOfflineServers() = Phone(signedIn = true).use { phone ->
        phone.await("SelvaRa Survival")
        // Offline servers are hidden by default, and the Preview and Stable filters each show only
        // their own channel.
        assertFalse(phone.shown().contains("Old Skyblock"))
        phone.tap("Preview")
        assertTrue(phone.shown().contains("SelvaRa Preview Lab"))
        assertFalse(phone.shown().contains("SelvaRa Survival"))
        phone.tap("Stable")
        assertTrue(phone.shown().containsAll(listOf("SelvaRa Survival", "Creative Town")))
        assertFalse(phone.shown().contains("SelvaRa Preview Lab"))
        // The preference is changed directly, and tapping a filter rebuilds the list, so the
        // offline server appears with its channel and offline label.
        LauncherPreferences(phone.app).showOfflineServers = true
        phone.tap("Все")
        assertTrue(phone.shown().containsAll(listOf("Old Skyblock", "STABLE · офлайн")))
    }

    @Test
    fun rowOpensTheServerDetails() = Phone(signedIn = true).use { phone ->
        phone.await("SelvaRa Survival")
        phone.tap("SelvaRa Survival")
        // The details show address and port, the confirmed owner, the version and the play button.
        assertTrue(phone.texts().containsAll(listOf("play.selvara.example:19132", "Mira · подтверждён ✓", "1.21.50", "ИГРАТЬ")))
    }

    @Test
    fun playConnectsTheGameAndJoinsTheActivatedVoiceRoom() = Phone(signedIn = true).withGame().use { phone ->
        LauncherPreferences(phone.app).minecraftGamertag = "SelvaCraft"
        phone.await("SelvaRa Survival")
        phone.tap("SelvaRa Survival")
        phone.tap("ИГРАТЬ")
        // Exactly one connect intent is started. It targets the game package and carries host and
        // port as query parameters. Server 1 is remembered as the last server, and the server is
        // notified through link-arm.
        val connect = phone.connects().single()
        assertEquals(Intent.ACTION_VIEW, connect.action)
        assertEquals("minecraft://connect?serverUrl=play.selvara.example&serverPort=19132", connect.dataString)
        assertEquals("com.mojang.minecraftpe", connect.`package`)
        assertEquals(1, LauncherPreferences(phone.app).lastServerId)
        assertTrue(phone.server.requests.contains("POST api/player-launcher/activations/link-arm"))
        // Joining the voice room can take several seconds, hence the longer wait.
        phone.await("Голосовая комната: server-1", seconds = 8)
    }

    @Test
    fun stableGameOnAPreviewServerIsExplainedAndNotLaunched() = Phone(signedIn = true).withGame().use { phone ->
        phone.await("SelvaRa Preview Lab")
        phone.tap("SelvaRa Preview Lab")
        phone.tap("ИГРАТЬ")
        // A stable game on a preview server gets an explanation instead of a launch: no intent is
        // started, and lastServerId stays 0.
        phone.await("Сервер работает на Preview-версии. Выберите канал Preview и установите его.")
        assertTrue(phone.connects().isEmpty())
        assertEquals(0, LauncherPreferences(phone.app).lastServerId)
    }

    @Test
    fun playWithoutTheGameOpensTheMinecraftSection() = Phone(signedIn = true).use { phone ->
        phone.await("SelvaRa Survival")
        phone.tap("SelvaRa Survival")
        phone.tap("ИГРАТЬ")
        // Without the game, the play tap names the selected channel and switches to the Minecraft
        // section, which shows nothing installed.
        phone.await("Сначала установите Minecraft (Стабильная).")
        phone.await("Установлено: нет")
        assertTrue(phone.connects().isEmpty())
    }

    @Test
    fun lastServerIsPlayedAtStartWhenAutoConnectIsOn() {
        val app = RuntimeEnvironment.getApplication()
        LauncherPreferences(app).apply {
            autoConnectLastServer = true
            lastServerId = 4
        }
        shadowOf(app.packageManager).installPackage(
            app.packageManager.getPackageArchiveInfo("stubs/apks/minecraft-1.21.51.apk", PackageManager.GET_SIGNING_CERTIFICATES)
        )
        Phone(signedIn = true).use { phone ->
            phone.await("Запускаю Minecraft: Creative Town")
            assertEquals("minecraft://connect?serverUrl=creative.selvara.example&serverPort=19140", phone.connects().single().dataString)
        }
    }

    @Test
    fun chatPostsAndRepliesAndRespectsItsAccess() = Phone(signedIn = true).use { phone ->
        phone.await("SelvaRa Survival")
        phone.tap("SelvaRa Survival")
        phone.tap("Чат сервера")
        phone.await("Вечером ивент на спавне!")
        // Spaces around the message are trimmed before it is posted.
        phone.type("Сообщение", "  Всем привет!  ")
        phone.tap("Отправить")
        phone.await("Всем привет!")
        // Tapping a message makes the next post a reply to it, stored with parentId 1, while the
        // first post has a null parentId.
        phone.tap("Вечером ивент на спавне!")
        phone.await("Ответ для Mira")
        phone.type("Сообщение", "Иду на ивент")
        phone.tap("Отправить")
        phone.await("Иду на ивент")
        val posted = phone.server.chat(1).takeLast(2)
        assertEquals(listOf("Всем привет!", "Иду на ивент"), posted.map { it.getString("body") })
        assertTrue(posted[0].isNull("parentId"))
        assertEquals(1, posted[1].getInt("parentId"))
        // " a " trims to a single character and is refused with the requirement message, so the
        // chat still holds four entries.
        phone.type("Сообщение", " a ")
        phone.tap("Отправить")
        phone.await("Failed requirement.")
        assertEquals(4, phone.server.chat(1).size)
        phone.tap("Закрыть")
        phone.tap("Creative Town")
        phone.tap("Чат сервера")
        // On a server where writing is blocked, the chat explains until when, and its single input
        // field is disabled.
        phone.await("Вы не можете писать в чат до 2026-12-31 23:59.")
        assertFalse(phone.windows().flatMap(phone::views).filterIsInstance<android.widget.EditText>().single().isEnabled)
    }
}
