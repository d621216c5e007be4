/*
 * Mutes the local microphone, then disconnects the room; a null room does nothing.
 */
package ru.selvara.launcher

import io.livekit.android.room.Room

suspend fun destroyMicDisconnect(activeRoom: Room?) {
    activeRoom?.localParticipant?.setMicrophoneEnabled(false)
    activeRoom?.disconnect()
}
