/*
 * Covers start-up with and without a saved token, sign-in through the site's VK page in a WebView,
 * sign-out with token revocation, and clearing a token the server rejects.
 */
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
        // Premium on the server adds the remaining Premium days to the header.
        Phone(StandInServer().apply { premium = true }, signedIn = true).use {
            it.await("Selva · Игрок · Premium: 30 дн.")
            it.await("SelvaRa Survival")
        }
    }

    @Test
    fun signInThroughTheSiteSavesTheTokenThenSignOutRevokesItAndShowsGuest() = Phone().use { phone ->
        phone.tap("Войти")
        phone.tap("VK")
        val page = phone.windows().flatMap(phone::views).filterIsInstance<WebView>().single()
        // The provider page is loaded with the encoded login URL, including its state, as
        // returnUrl. After phone.site(), the token is saved, known to the server, and the WebView
        // is gone.
        assertTrue(shadowOf(page).lastLoadedUrl.startsWith("https://launcher.example/auth/vk?returnUrl=%2Flogin%3Fstate%3D"))
        phone.site()
        phone.await("Selva · Игрок · без Premium")
        val token = TokenStore(phone.app).loadToken()!!
        assertTrue(phone.server.hasToken(token))
        assertTrue(phone.windows().flatMap(phone::views).none { it is WebView })

        phone.tap("Профиль")
        phone.tap("Выйти")
        phone.await("Войдите через сайт SelvaRa")
        // Sign-out empties the status line, deletes the local token and revokes it on the server.
        assertEquals("", phone.activity.statusText.text.toString())
        assertNull(TokenStore(phone.app).loadToken())
        assertFalse(phone.server.hasToken(token))
    }

    @Test
    fun rejectedTokenIsClearedAndGuestShown() {
        // The token is saved before start, so the first me request checks it; once rejected, it is
        // removed and the guest screen is shown.
        TokenStore(RuntimeEnvironment.getApplication()).saveToken("expired")
        Phone().use { phone ->
            phone.await("Войдите через сайт SelvaRa")
            assertNull(TokenStore(phone.app).loadToken())
            assertEquals("GET api/player-launcher/me", phone.server.requests.first { "me" in it })
        }
    }
}
