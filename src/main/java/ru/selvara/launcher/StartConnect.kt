/*
 * Connects the given LiveKit room using the URL and token from the join data.
 */
package ru.selvara.launcher

import io.livekit.android.room.Room

suspend fun startConnect(createdRoom: Room, join: VoiceJoin) {
            createdRoom.connect(join.url, join.token)
        }
