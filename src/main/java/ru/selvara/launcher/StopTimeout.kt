/*
 * Limits the stop teardown to five seconds and discards its result and any failure.
 */
package ru.selvara.launcher

import io.livekit.android.room.Room
import kotlinx.coroutines.withTimeout

suspend fun stopTimeout(activeRoom: Room?) {
        runCatching { withTimeout(5_000) { stopMicDisconnect(activeRoom) } }
    }
