/*
 * Captures 16 kHz mono 16-bit PCM from the voice-communication microphone source on a daemon
 * thread and passes a 0–100 loudness level to onLevel after each read. start opens the recorder
 * and launches the thread. stop only clears the running flag, and the thread then stops and
 * releases the recorder itself.
 */
package ru.selvara.launcher

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread

/** Тест микрофона: уровень сигнала (0–100) передаётся в onLevel. */
class MicTester(private val onLevel: (Int) -> Unit) {
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var running = false

    fun start() {
        if (running) return
        val rate = 16_000
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a non-positive error code when this format is unsupported.
        require(minBuf > 0) { "Микрофон недоступен." }
        @Suppress("MissingPermission")
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2)
        check(rec.state == AudioRecord.STATE_INITIALIZED) { "Не удалось открыть микрофон." }
        recorder = rec
        running = true
        rec.startRecording()
        val localRec = rec
        // Only this thread stops and releases the recorder, once the loop sees running cleared or
        // a later start's recorder in its place.
        thread(isDaemon = true, name = "BrightpathMicTest") {
            val buf = ShortArray(minBuf)
            while (running && recorder === localRec) {
                val read = localRec.read(buf, 0, buf.size)
                if (read > 0) {
                    var sum = 0.0
                    // Each sample is scaled into [-1, 1) so that the sum gives a root-mean-square
                    // level.
                    for (i in 0 until read) { val s = buf[i] / 32768.0; sum += s * s }
                    // The RMS level is multiplied by 350 and clamped: an RMS of 0.1 gives 35, and
                    // anything above about 0.286 gives 100.
                    onLevel(((kotlin.math.sqrt(sum / read) * 350).toInt()).coerceIn(0, 100))
                }
            }
            runCatching { localRec.stop() }
            localRec.release()
            // Reset the field and report 0 only if it still holds this thread's recorder.
            if (recorder === localRec) {
                recorder = null
                onLevel(0)
            }
        }
    }

    fun stop() { running = false }
    fun isRunning() = running
}
