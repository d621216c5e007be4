/*
 * The start: runs the launcher on the Robolectric phone against the stand-in server and plays
 * the steps of a file (-Dsteps=…), one a line (# starts a comment):
 *   tap <text>            press the view showing <text> (or described so)
 *   type <hint> = <text>  type into the field with that hint
 *   select <item>         choose <item> in the list that holds it
 *   seek <n>              move the slider to n
 *   wait <seconds>        let the phone run
 *   site                  finish signing in on the site page the app opened
 *   pick <file>           choose a file in the document picker the app opened
 *   install               confirm Android's installer for the APK the app handed on
 *   back                  press Back
 *   restart               close the app and open it again (storage, apps and the server stay)
 *   sound <level>         what the phone's microphone hears, an RMS level 0..1 (0 is silence)
 *   speak <name>          a member of the joined voice room starts speaking
 *   quiet <name>          … and stops
 * A disabled view takes no tap or typing: the step says so.
 * After each step it prints the top window's texts, the voice overlay and what the app opened; at the end it saves
 * target/screen.png.
 */
package ru.selvara.launcher.stubs

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

fun main() {
    val result = JUnitCore.runClasses(StartOnPhone::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartOnPhone {
    @Test
    fun run() {
        val source = System.getProperty("steps").orEmpty().takeUnless { it.isBlank() || it.startsWith("\${") }
        val lines = source?.let { File(it).readLines() }.orEmpty()
            .map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
        Phone().use { phone ->
            println("\n> start")
            show(phone)
            lines.forEach { line ->
                println("\n> $line")
                val word = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "").trim()
                runCatching {
                    when (word) {
                        "tap" -> phone.tap(rest)
                        "type" -> phone.type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim())
                        "select" -> phone.select(rest)
                        "seek" -> phone.seek(rest.toInt())
                        "wait" -> phone.settle((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                        "site" -> phone.site()
                        "pick" -> phone.pick(File(rest))
                        "install" -> println("Установлен пакет: " + phone.install().let { "${it.packageName} ${it.versionName}" })
                        "back" -> phone.back()
                        "restart" -> phone.restart()
                        "sound" -> { phone.sound = rest.toDouble(); phone.settle(1_000) }
                        "speak", "quiet" -> { phone.server.speak(rest, word == "speak"); phone.settle(1_000) }
                        else -> error("Неизвестный шаг")
                    }
                }.onFailure { println("! $line: ${it.message}") }
                show(phone)
            }
            phone.screenshot(File("target/screen.png"))
            println("Снимок экрана: target/screen.png")
        }
    }

    private var shownIntents = 0

    private fun show(phone: Phone) {
        phone.texts().forEach { println("  $it") }
        phone.overlay()?.let { overlay -> println("  Оверлей: " + phone.texts(overlay).joinToString(" · ")) }
        phone.started.drop(shownIntents).forEach { println("  → открыто: ${it.action} ${it.data ?: ""} ${it.`package` ?: ""}".trimEnd()) }
        shownIntents = phone.started.size
    }
}
