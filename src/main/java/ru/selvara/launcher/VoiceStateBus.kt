/*
 * Holds the current voice status text and participant list for the whole process. Listeners get
 * the status string on every publish, on each participant change and once when added. Participant
 * updates pass only the status, so listeners read the participants property themselves.
 */
package ru.selvara.launcher

import java.util.concurrent.CopyOnWriteArrayList

object VoiceStateBus {
    @Volatile var participants: List<VoiceMember> = emptyList()
        private set
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()
    @Volatile var status: String = "Голосовая комната отключена"
        private set

    fun publishParticipants(value: List<VoiceMember>) {
        // Equal lists skip notification, so an identical snapshot triggers no callbacks.
        if (participants == value) return
        participants = value.toList()
        listeners.forEach { it(status) }
    }

    fun add(listener: (String) -> Unit) {
        listeners.add(listener)
        listener(status)
    }

    fun remove(listener: (String) -> Unit) {
        // Only a reference to the same lambda that was added will remove it.
        listeners.remove(listener)
    }

    fun publish(value: String) {
        status = value
        listeners.forEach { it(value) }
    }
}
