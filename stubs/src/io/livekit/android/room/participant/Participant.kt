/*
 * Stand-in for the LiveKit client's participants: identity, name and metadata come from the
 * token. The local participant, while its microphone is on, reads the phone's microphone and is
 * speaking while what it hears is above a small level; a remote one's speaking is set by its holder.
 */
package io.livekit.android.room.participant

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.concurrent.thread
import kotlin.math.sqrt

open class Participant {
    var identity: String? = null
        internal set
    var name: String? = null
        internal set
    var metadata: String? = null
        internal set
    @Volatile var isSpeaking: Boolean = false

    internal fun join(identity: String, name: String, metadata: String?) {
        this.identity = identity
        this.name = name
        this.metadata = metadata
    }
}

class LocalParticipant : Participant() {
    @Volatile private var microphone = false
    private var listening: Thread? = null

    fun isMicrophoneEnabled(): Boolean = microphone

    /** Without a microphone nothing is heard, so a muted participant stops speaking. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        microphone = enabled
        if (enabled) listen() else isSpeaking = false
        return true
    }

    /** Leaving the room turns the microphone off. */
    internal fun leave() {
        microphone = false
        isSpeaking = false
    }

    @Synchronized
    private fun listen() {
        if (listening?.isAlive == true) return
        val rate = 16_000
        val size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        @Suppress("MissingPermission")
        val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        recorder.startRecording()
        listening = thread(isDaemon = true, name = "LiveKitMicrophone") {
            val samples = ShortArray(size)
            while (microphone) {
                val read = recorder.read(samples, 0, samples.size)
                if (read <= 0) continue
                val level = sqrt((0 until read).sumOf { val s = samples[it] / 32768.0; s * s } / read)
                isSpeaking = microphone && level > SPEAKING_LEVEL
            }
            recorder.stop()
            recorder.release()
            isSpeaking = false
        }
    }

    private companion object {
        /** The RMS level (0..1) above which the microphone hears speech. */
        const val SPEAKING_LEVEL = 0.02
    }
}
