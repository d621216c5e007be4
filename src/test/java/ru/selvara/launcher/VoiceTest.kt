/*
 * Drives the voice room end to end on a signed-in Phone backed by its test server. It joins,
 * speaks, mutes one member for the player only, turns the microphone off and leaves, then covers a
 * failed join and the microphone test in settings. Screen texts are polled with await.
 * VoiceStateBus and the server's presence, speaking and listener-mute sets show what the app
 * reported.
 */
package ru.selvara.launcher

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.selvara.launcher.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    /**
     * Gives the texts of the floating voice overlay window, or an empty list when no overlay is
     * shown.
     */
    private fun Phone.overlayTexts() = overlay()?.let(::texts).orEmpty()

    @Test
    fun voiceRoomJoinsSpeaksMutesAMemberForMeAndLeaves() = Phone(signedIn = true).use { phone ->
        phone.await("SelvaRa Survival")
        phone.tap("SelvaRa Survival")
        phone.tap("Войти в комнату")
        phone.await("Голосовая комната: server-1")
        assertEquals(listOf("Selva", "Mira", "Den"), VoiceStateBus.participants.map { it.name })
        // 7 is the player's own user id, as the listener-mute pair checked below also shows.
        assertEquals(setOf(7), phone.server.present(1))
        // Phone's default sound of 0.05 writes samples of ±0.05, an RMS of 0.05. That is above the
        // microphone's 0.02 speaking level, so the player speaks as soon as the room is joined.
        phone.await("(Selva: говорит)")
        assertEquals(setOf(7), phone.server.speaking(1))
        phone.server.speak("Den", true)
        phone.await("Den · говорит")
        assertTrue(phone.overlayTexts().contains("(Mira: в игре)"))

        phone.tap("Mira")
        // The server records the pair as (listener 7, muted member 12), so the mute holds for this
        // player only.
        assertEquals(setOf(7 to 12), phone.server.listenerMutes(1))
        phone.await("(Mira: заглушён для вас)")

        phone.tap("Выключить микрофон")
        phone.await("Голосовая комната: server-1 · микрофон выключен")
        assertTrue(phone.overlayTexts().contains("(Включить микрофон)"))
        phone.await("(Selva: не в игре)")
        // With the microphone off the local participant stops speaking, and the player leaves the
        // server's speaking set.
        assertEquals(emptySet<Int>(), phone.server.speaking(1))

        phone.tap("Выйти из комнаты")
        phone.await("Голосовая комната отключена")
        assertTrue(VoiceStateBus.participants.isEmpty())
        assertEquals(emptySet<Int>(), phone.server.present(1))
        assertNull(phone.overlay())
        // Leaving also makes the service stop itself, and Phone's service loop then destroys it
        // and drops it from its map.
        assertNull(phone.service())
    }

    @Test
    fun failedJoinPublishesItsMessageAndStopsTheService(): Unit = Phone(signedIn = true).use { phone ->
        val service = Robolectric.buildService(VoiceService::class.java,
            Intent(phone.app, VoiceService::class.java).putExtra(VoiceService.EXTRA_SERVER_ID, 99)).create().startCommand(0, 1)
        phone.settle()
        assertEquals("Сервер не найден", VoiceStateBus.status)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
    }

    @Test
    fun micTestShowsTheLevelOfWhatTheMicrophoneHears() = Phone(signedIn = true).use { phone ->
        phone.sound = 0.1
        phone.await("Настройки")
        phone.tap("Настройки")
        phone.tap("Тест микрофона")
        phone.await("Уровень микрофона: 34")
        phone.tap("Остановить тест")
        phone.await("Уровень микрофона: 0")
        phone.await("Тест микрофона")
    }
}
