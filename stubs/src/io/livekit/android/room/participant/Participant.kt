/*
 * Stand-in for the LiveKit client's participants: identity, name and metadata come from the
 * token; speaking is a plain flag that nothing but its holder changes.
 */
package io.livekit.android.room.participant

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

    fun isMicrophoneEnabled(): Boolean = microphone

    /** Without a microphone nothing is heard, so a muted participant stops speaking. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        microphone = enabled
        if (!enabled) isSpeaking = false
        return true
    }
}
