/*
 * Stand-in for the LiveKit Android client (the voice server's SDK), which needs Android-only
 * native code and AndroidX that no registry here serves. It keeps rooms in memory in this
 * process and connects to nothing.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
