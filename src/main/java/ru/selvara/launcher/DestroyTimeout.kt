/*
 * Runs the mute-and-disconnect teardown with a five-second limit, discarding timeouts and errors.
 */
package ru.selvara.launcher

import io.livekit.android.room.Room
import kotlinx.coroutines.withTimeout

suspend fun destroyTimeout(activeRoom: Room?) {
        runCatching { withTimeout(5_000) { destroyMicDisconnect(activeRoom) } }
    }
