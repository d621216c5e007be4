/*
 * Checks the sign-in URL rules. trusted accepts only HTTPS on the expected host and default port,
 * with no user info. social recognises provider auth paths. entry keeps a trusted login URL, or
 * rebuilds it for another method with the login path passed along as an encoded return address.
 */
package ru.selvara.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthNavigationPolicyTest {
    @Test
    fun onlyTheSiteOverHttpsIsTrusted() {
        assertTrue(AuthNavigationPolicy.trusted("https://launcher.example:443/login?state=a"))
        // Each rejected URL breaks exactly one rule: plain HTTP, another host, embedded user info,
        // a non-default port, or text that cannot be parsed.
        listOf(
            "http://launcher.example/login",
            "https://evil.example/login",
            "https://user@launcher.example/login",
            "https://launcher.example:8443/login",
            "not a url",
        ).forEach { assertFalse(it, AuthNavigationPolicy.trusted(it)) }
        assertTrue(AuthNavigationPolicy.social("https://launcher.example/auth/vk"))
        assertFalse(AuthNavigationPolicy.social("https://launcher.example/login"))
    }

    @Test
    fun entryKeepsLoginAndSendsOtherMethodsBackToIt() {
        val login = "https://launcher.example/login?state=s1"
        assertEquals(login, AuthNavigationPolicy.entry(login, "login"))
        // The path and query of the login URL are percent-encoded into the parameter, which is
        // ReturnUrl for register but returnUrl for provider methods.
        assertEquals("https://launcher.example/register?ReturnUrl=%2Flogin%3Fstate%3Ds1", AuthNavigationPolicy.entry(login, "register"))
        assertEquals("https://launcher.example/auth/telegram?returnUrl=%2Flogin%3Fstate%3Ds1", AuthNavigationPolicy.entry(login, "telegram"))
        assertEquals("Недопустимый адрес входа",
            runCatching { AuthNavigationPolicy.entry("https://evil.example/login", "login") }.exceptionOrNull()?.message)
        // An unknown method name fails instead of falling back to login.
        assertTrue(runCatching { AuthNavigationPolicy.entry(login, "mail") }.isFailure)
    }
}
