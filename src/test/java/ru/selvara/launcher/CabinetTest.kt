/*
 * Drives the signed-in profile area through the UI: profile editing, linked players and link
 * codes, owned servers, notifications and direct messages. Each test opens the profile tab and
 * then one section by its label through open, and use closes the Phone when the test ends.
 * Assertions read results back from phone.server, so a step that looks right on screen but never
 * reached the server still fails.
 */
package ru.selvara.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.selvara.launcher.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class CabinetTest {
    /**
     * Waits for the signed-in header before tapping, so the profile tab exists when tap runs;
     * apply returns the same Phone so use can follow.
     */
    private fun Phone.open(section: String) = apply {
        await("Selva · Игрок")
        tap("Профиль")
        tap(section)
    }

    @Test
    fun profileEditReachesTheSite() = Phone(signedIn = true).open("Редактировать профиль").use { phone ->
        phone.await("[Строю фермы.]")
        phone.type("О себе", "Строю фермы и мосты.")
        phone.select("Казань, Татарстан")
        phone.select("Женский")
        phone.tap("Показывать телефон")
        phone.tap("Сохранить")
        phone.await("Профиль сохранён.")
        val saved = phone.server.profile()
        assertEquals("Строю фермы и мосты.", saved.getString("about"))
        // The selected city is stored as id 2. The avatar path is never edited, so it must come
        // through the save unchanged.
        assertEquals(2, saved.getInt("cityId"))
        assertEquals("female", saved.getString("gender"))
        assertTrue(saved.getBoolean("showPhone"))
        assertEquals("/uploads/avatars/7.png", saved.getString("avatarPath"))
    }

    @Test
    fun connectionsUnlinkAPlayerAndShowANewLinkCode() = Phone(signedIn = true).open("Подключения").use { phone ->
        phone.tap("Отвязать SelvaBuilds")
        phone.await("Игровые профили")
        // After unlinking, only link 31 remains, and no window may still show a button for the
        // removed player.
        assertEquals(listOf(31), phone.server.playerLinks())
        assertFalse(phone.windows().flatMap(phone::texts).contains("Отвязать SelvaBuilds"))
        phone.tap("Создать код привязки")
        val title = phone.texts().first { it.startsWith("Код привязки: ") }
        // The code in the dialog title must also appear inside a /link command shown on the same
        // screen.
        assertTrue(phone.texts().any { "/link ${title.substringAfter(": ")}" in it })
        phone.tap("Открыть на сайте")
        assertEquals("https://launcher.example/dashboard/connections", phone.started.last().dataString)
    }

    @Test
    fun ownServerIsCreatedEditedCommandedAndDeleted() = Phone(signedIn = true).open("Мои серверы").use { phone ->
        phone.tap("Добавить сервер")
        phone.type("Название", "Night City")
        phone.type("IP или домен", "night.selvara.example")
        phone.type("Порт", "19150")
        phone.type("Сайт", "https://night.example")
        phone.type("Discord", "https://discord.example/night")
        phone.select("Казань")
        phone.tap("Сохранить")
        phone.await("Сервер сохранён.")
        val created = phone.server.ownedServers().last()
        assertEquals(listOf("Night City", "night.selvara.example", 19150, 2, "https://night.example", "https://discord.example/night"),
            listOf("title", "ip", "port", "cityId", "websiteUrl", "discordUrl").map(created::get))

        // A newly created server is listed as address:port, offline, with zero players.
        phone.await("night.selvara.example:19150 · offline · 0/0")
        // Each owned server has its own edit button; the last one is clicked, matching the server
        // appended last to ownedServers.
        phone.views(phone.activity.window.decorView).filterIsInstance<android.widget.Button>().filter { it.text == "Изменить" }.last().performClick()
        phone.settle()
        phone.type("Название", "Night City 2")
        phone.tap("Сохранить")
        phone.await("Night City 2")
        assertEquals("Night City 2", phone.server.ownedServers().single { it.getInt("id") == created.getInt("id") }.getString("title"))

        // The confirmation names Creative Town, so the first launch button found belongs to that
        // server rather than the new one.
        phone.tap("Запуск")
        phone.await("Creative Town: команда «Запуск» отправлена.")
        // Deleting through the last delete button removes the renamed server and leaves only
        // Creative Town.
        phone.views(phone.activity.window.decorView).filterIsInstance<android.widget.Button>().filter { it.text == "Удалить" }.last().performClick()
        phone.settle()
        assertEquals(listOf("Creative Town"), phone.server.ownedServers().map { it.getString("title") })
    }

    @Test
    fun unreadNotificationIsMarkedReadAndItsPageOpened() = Phone(signedIn = true).open("Уведомления").use { phone ->
        phone.tap("● Ответ в чате")
        phone.await("Ответ в чате")
        assertTrue(phone.server.notificationRead(51))
        assertFalse(phone.windows().flatMap(phone::texts).contains("● Ответ в чате"))
        assertEquals("https://launcher.example/servers/1/chat", phone.started.last().dataString)
    }

    @Test
    fun messageIsSentAndShownButAnEmptyOneIsNot() = Phone(signedIn = true).open("Сообщения").use { phone ->
        phone.tap("Mira (1)")
        phone.await("Привет! Заходи на ивент.")
        // Sending with an empty field shows a validation message and posts nothing; the final list
        // proves that only the second send reached the server.
        phone.tap("Отправить")
        phone.await("Введите текст сообщения.")
        phone.type("Сообщение", "До встречи на ивенте!")
        phone.tap("Отправить")
        phone.await("До встречи на ивенте!")
        assertEquals(listOf("Привет! Заходи на ивент.", "Обязательно.", "До встречи на ивенте!"), phone.server.messagesWith(12))
    }
}
