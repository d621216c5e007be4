/*
 * Mutes, then disconnects; a mute failure is ignored, and only the disconnect outcome is returned.
 */
package ru.selvara.launcher

import io.livekit.android.room.Room

suspend fun stopMicDisconnect(activeRoom: Room?): Result<Unit?> {
        runCatching { activeRoom?.localParticipant?.setMicrophoneEnabled(false) }
        return runCatching { activeRoom?.disconnect() }
    }
