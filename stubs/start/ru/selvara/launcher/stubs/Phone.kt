/*
 * The phone the launcher runs on: Robolectric, set up as a 64-bit device with free storage,
 * a microphone that hears [sound], microphone and overlay permissions granted, and every https
 * address sent to the stand-in server.
 * It taps, types and waits as a player would (a disabled view takes no touch and no typing),
 * runs the services the app starts, answers the document picker and Android's package installer,
 * restarts the app, and reads what the top window shows.
 */
package ru.selvara.launcher.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.Checkable
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.RuntimeEnvironment
import ru.selvara.launcher.MainActivity
import ru.selvara.launcher.TokenStore
import ru.selvara.launcher.VoiceService

class Phone(val server: StandInServer = StandInServer(), signedIn: Boolean = false) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<ComponentName, ServiceController<VoiceService>>()
    private var serviceStarts = 0
    private var clock = System.nanoTime()
    private var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** What the microphone hears: a signal of this RMS level (0..1). */
    @Volatile var sound = 0.05

    /** Activities the app started (the game, the installer, the browser), oldest first. */
    val started = mutableListOf<Intent>()

    init {
        System.setProperty(PORT, server.port.toString())
        if (System.getProperty(INSTALLED) == null) {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection =
                        URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), url.file).openConnection()
                }
            }
            System.setProperty(INSTALLED, "true")
        }
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a", "armeabi-v7a"))
        ShadowStatFs.registerStats(app.filesDir, 4_000_000, 3_000_000, 3_000_000)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ShadowSettings.setCanDrawOverlays(true)
        // The microphone delivers 16 kHz samples at their real pace, as a device's does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts * 1000L / 16_000)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((if (i % 2 == 0) sound else -sound) * 32767).toInt().toShort()
                return sizeInShorts
            }
        })
        if (signedIn) TokenStore(app).saveToken(server.issueToken())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /**
     * Lets the phone run for [millis] of real time: its clock follows the real one, so work on
     * the main thread, the app's delays and the network on other threads keep their pace.
     */
    fun settle(millis: Long = 700) {
        val end = System.nanoTime() + millis * 1_000_000
        do {
            Thread.sleep(15)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            runServices()
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it }
        } while (System.nanoTime() < end)
    }

    /** Waits until [text] is on screen; fails with what the screen shows after [seconds]. */
    fun await(text: String, seconds: Int = 10) {
        repeat(seconds * 4) {
            if (windows().any { root -> texts(root).any { text in it } }) return
            settle(250)
        }
        error("На экране нет «$text»:\n" + windows().flatMap(::texts).joinToString("\n"))
    }

    private fun runServices() {
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = intent.component ?: return@forEach
            val running = services[name]
            if (running == null) {
                services[name] = Robolectric.buildService(VoiceService::class.java, intent).create().startCommand(0, ++serviceStarts)
            } else {
                running.withIntent(intent).startCommand(0, ++serviceStarts)
            }
        }
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
    }

    fun service(): VoiceService? = services.values.firstOrNull()?.get()

    /** Every window that is shown, the top one last. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow && it.isShown }

    /** The top window of the app itself; the voice overlay floats above it. */
    fun top(): View = windows().last { it != overlay() }

    fun overlay(): View? = windows().lastOrNull {
        (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }

    /** The texts the window shows: texts, hints of empty fields, checkboxes and the selected spinner item. */
    fun texts(root: View = top()): List<String> = views(root).mapNotNull { view ->
        when (view) {
            is Spinner -> (view.selectedItem as? String)?.let { "[$it ▾]" }
            is EditText -> if (view.text.isEmpty()) "[${view.hint}]" else "[${view.text}]"
            is Checkable -> "${if (view.isChecked) "☑" else "☐"} ${(view as TextView).text}"
            is TextView -> view.text.toString().takeIf(String::isNotBlank)
            is SeekBar -> "[${view.progress}/${view.max}]"
            is ImageView -> view.contentDescription?.let { "($it)" }
            else -> null
        }
    }

    fun tap(text: String) {
        val view = find { it is TextView && it.text.toString() == text } ?: find { it is TextView && text in it.text.toString() }
            ?: find { it.contentDescription?.toString() == text } ?: error("Нечего нажать: «$text»\n" + texts().joinToString("\n"))
        val target = generateSequence(view) { it.parent as? View }.first { it.isClickable }
        check(view.isEnabled && target.isEnabled) { UNAVAILABLE }
        target.performClick()
        settle()
    }

    fun type(hint: String, text: String) {
        val field = find { it is EditText && it.hint?.toString() == hint } as? EditText ?: error("Нет поля «$hint»")
        check(field.isEnabled) { UNAVAILABLE }
        field.setText(text)
        settle(100)
    }

    fun select(item: String) {
        val spinner = find { view -> view is Spinner && (0 until view.count).any { view.getItemAtPosition(it) == item } } as? Spinner
            ?: error("Нет списка с «$item»")
        check(spinner.isEnabled) { UNAVAILABLE }
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item })
        settle(100)
    }

    fun seek(progress: Int) {
        val bar = find { it is SeekBar } as? SeekBar ?: error("Нет ползунка")
        check(bar.isEnabled) { UNAVAILABLE }
        bar.progress = progress
        settle(100)
    }

    /** The player finishes signing in on the site page the app has opened. */
    fun site() {
        val page = windows().flatMap(::views).filterIsInstance<WebView>().lastOrNull()?.let { shadowOf(it).lastLoadedUrl }
            ?: error("Страница входа не открыта")
        URL(page).readText()
        settle(2_500)
    }

    /** The player picks [file] in the document picker the app has opened. */
    fun pick(file: File) {
        val request = started.lastOrNull { it.action == Intent.ACTION_OPEN_DOCUMENT } ?: error("Выбор файла не открыт")
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        settle()
    }

    /** Android's installer: the player confirms, and the package of the APK the app handed on is installed. */
    fun install(): PackageInfo {
        val request = started.lastOrNull { it.type == "application/vnd.android.package-archive" } ?: error("Установщик не открыт")
        val copy = File.createTempFile("install", ".apk", app.cacheDir)
        app.contentResolver.openInputStream(request.data!!)!!.use { input -> copy.outputStream().use(input::copyTo) }
        return installPackage(copy).also { copy.delete() }
    }

    /**
     * Installs the package of [apk], as if it had been on the phone already; the activities of its
     * manifest become known with their intent filters, as Android's installer makes them.
     */
    fun installPackage(apk: File): PackageInfo {
        val info = app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!
        val packages = shadowOf(app.packageManager)
        packages.installPackage(info)
        PackageParser().parsePackage(apk, 0).activities.forEach { activity ->
            packages.addActivityIfNotPresent(activity.componentName)
            activity.intents.forEach { packages.addIntentFilterForActivity(activity.componentName, it) }
        }
        settle()
        return info
    }

    /** The player closes the app and opens it again; storage, installed apps and the stand-in server stay. */
    fun restart() {
        activity.finish()
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    fun back() {
        activity.onBackPressed()
        settle()
    }

    fun screenshot(file: File) {
        val root = top()
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    override fun close() {
        services.values.forEach { it.destroy() }
        services.clear()
        controller.pause().stop().destroy()
        server.close()
    }

    private fun find(match: (View) -> Boolean): View? =
        windows().asReversed().firstNotNullOfOrNull { root -> views(root).firstOrNull { it.isShown && match(it) } }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private companion object {
        const val PORT = "selvara.stand-in.port"
        const val INSTALLED = "selvara.stand-in.https"
        const val UNAVAILABLE = "недоступно"
    }
}
