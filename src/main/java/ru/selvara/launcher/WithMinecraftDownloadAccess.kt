/*
 * Gates an action behind a timed ad. It requests a reward on the IO dispatcher and runs the action
 * at once for premium rewards; otherwise it shows a countdown dialog. It completes the reward on
 * IO and runs the action only after the countdown ends with the dialog still showing. Failures
 * other than cancellation show an error dialog offering Premium.
 */
package ru.selvara.launcher

import android.app.AlertDialog
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.withMinecraftDownloadAccess(action: () -> Unit) {
    try {
        val reward = withContext(Dispatchers.IO) { startMinecraftAdReward() }
        if (reward.premium) {
            action()
            return
        }

        val timer = TextView(this).apply {
            setTextColor(0xfff5f8ff.toInt())
            textSize = 15f
            setPadding(dp(4), dp(8), dp(4), dp(8))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Реклама для бесплатной загрузки")
            .setMessage("Посмотрите короткий рекламный материал Brightpath. После ${reward.durationSeconds} секунд загрузка Minecraft станет доступной.")
            .setView(timer)
            .setNegativeButton("Отмена", null)
            .create()
        dialog.show()
        // For durationSeconds 3 the timer shows 3, 2 and 1, one second apart; zero or a negative
        // value skips the loop entirely.
        for (seconds in reward.durationSeconds downTo 1) {
            timer.text = "Реклама продолжается… осталось $seconds с"
            delay(1_000)
            // «Отмена» closes the dialog: the countdown stops there, with no reward and no download.
            if (!dialog.isShowing) return
        }
        // If completion throws, the catch shows the error dialog and the action does not run.
        withContext(Dispatchers.IO) { completeMinecraftDownloadAccess(reward) }
        dialog.dismiss()
        action()
    } catch (error: Exception) {
        // Rethrow so that coroutine cancellation keeps propagating and is not shown as an error.
        if (error is CancellationException) throw error
        AlertDialog.Builder(this)
            .setTitle("Реклама недоступна")
            .setMessage(error.message ?: "Повторите попытку или оформите Premium.")
            .setPositiveButton("Premium") { _, _ -> openUrl("https://brightpath.example/premium") }
            .setNegativeButton("Закрыть", null)
            .show()
    }
}
