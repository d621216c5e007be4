/*
 * Stand-in for the LiveKit client's Room: every Room of this process that connects with a token
 * for the same room name sees the others as remote participants. Nothing leaves the process.
 */
package io.livekit.android.room

import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Room {
    val localParticipant = LocalParticipant()

    var name: String? = null
        private set

    /** The other participants connected to the same room name, by identity. */
    val remoteParticipants: Map<String, Participant>
        get() = rooms[name].orEmpty()
            .filter { it !== this }
            .associate { it.localParticipant.identity.orEmpty() to it.localParticipant }

    /**
     * The token is read as a JWT whose payload names the participant (sub, name, metadata) and the
     * room (video.room); a blank url or token, or a token without them, is refused.
     */
    suspend fun connect(url: String, token: String) {
        require(url.isNotBlank() && token.isNotBlank()) { "Голосовой сервер не передал адрес или токен." }
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8))
        }.getOrElse { throw IllegalArgumentException("Некорректный токен голосовой комнаты.") }
        val roomName = claims.optJSONObject("video")?.optString("room").orEmpty()
        val identity = claims.optString("sub")
        require(roomName.isNotBlank() && identity.isNotBlank()) { "Некорректный токен голосовой комнаты." }
        disconnect()
        localParticipant.join(identity, claims.optString("name", identity), claims.optString("metadata").ifBlank { null })
        name = roomName
        rooms.getOrPut(roomName) { CopyOnWriteArrayList() }.add(this)
    }

    fun disconnect() {
        localParticipant.leave()
        name?.let { rooms[it]?.remove(this) }
        name = null
    }

    private companion object {
        val rooms = ConcurrentHashMap<String, CopyOnWriteArrayList<Room>>()
    }
}
