package ru.selvara.launcher

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.selvara.launcher.stubs.Phone
import ru.selvara.launcher.stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun startShowsGuestWithoutTokenAndTheUserWithOne() {
        Phone().use { it.await("Войдите через сайт SelvaRa") }
        Phone(StandInServer().apply { premium = true }, signedIn = true).use {
            it.await("Selva · Игрок · Premium: 30 дн.")
            it.await("SelvaRa Survival")
        }
    }

    @Test
    fun signInThroughTheSiteSavesTheTokenAndShowsHome() = Phone().use { phone ->
        phone.tap("Войти")
        phone.tap("VK")
        val page = phone.windows().flatMap(phone::views).filterIsInstance<WebView>().single()
        assertTrue(shadowOf(page).lastLoadedUrl.startsWith("https://launcher.example/auth/vk?returnUrl=%2Flogin%3Fstate%3D"))
        phone.site()
        phone.await("Selva · Игрок · без Premium")
        assertTrue(phone.server.hasToken(TokenStore(phone.app).loadToken()!!))
        assertTrue(phone.windows().flatMap(phone::views).none { it is WebView })
    }

    @Test
    fun signOutRevokesTheSessionAndShowsGuest() = Phone(signedIn = true).use { phone ->
        val token = TokenStore(phone.app).loadToken()!!
        phone.await("Selva")
        phone.tap("Профиль")
        phone.tap("Выйти")
        phone.await("Войдите через сайт SelvaRa")
        assertNull(TokenStore(phone.app).loadToken())
        assertFalse(phone.server.hasToken(token))
    }

    @Test
    fun rejectedTokenIsClearedAndGuestShown() {
        TokenStore(RuntimeEnvironment.getApplication()).saveToken("expired")
        Phone().use { phone ->
            phone.await("Войдите через сайт SelvaRa")
            assertNull(TokenStore(phone.app).loadToken())
            assertEquals("GET api/player-launcher/me", phone.server.requests.first { "me" in it })
        }
    }
}
