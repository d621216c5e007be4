/*
 * Runs one voice-room session per service instance and shows it both on VoiceStateBus and in a
 * floating overlay window. A start intent carrying a server id puts the service in the foreground
 * and calls join. The join coroutine leaves any earlier room, connects with a fetched token, turns
 * the microphone on and reports presence. It then stays in the watch loop, which republishes
 * members and redraws the overlay every 500 ms. Leave and microphone intents, overlay taps and the
 * loop all run on MainScope and share the room, serverId, session, awareness and overlay fields.
 */
package ru.selvara.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the player in a server's voice room, publishes the room on
 * VoiceStateBus and shows the members in an overlay window over the game.
 */
class VoiceService : Service() {
    /**
     * Assigned in onCreate. Internal visibility lets code outside this class but in the same
     * module read it.
     */
    internal lateinit var api: ApiClient
    /**
     * Zero means no server. join sets it and leave resets it.
     */
    internal var serverId = 0
    private lateinit var preferences: LauncherPreferences
    private val scope = MainScope()
    /**
     * The coroutine that runs join and then watch for the current room. Cancelling it ends the
     * watch loop.
     */
    private var session: Job? = null
    private var room: Room? = null
    private var roomName = ""
    /**
     * Starts empty, so until the first successful poll no member counts as in game or muted.
     */
    private var awareness = VoiceRoomAwareness(emptySet(), emptyList())
    private var overlay: LinearLayout? = null
    private var overlayParams: WindowManager.LayoutParams? = null
    /**
     * The rows last drawn. removeOverlay resets this to null, so a newly shown overlay is always
     * rebuilt.
     */
    private var overlayRows: List<OverlayRow>? = null
    private val windows get() = getSystemService(WINDOW_SERVICE) as WindowManager

    /** One overlay line: the member's user id is its participant identity. */
    private data class OverlayRow(
        val userId: Int,
        val name: String,
        val avatar: String,
        val self: Boolean,
        val speaking: Boolean,
        val mutedForMe: Boolean,
        val inGame: Boolean,
        val microphone: Boolean,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        api = ApiClient(TokenStore(this))
        preferences = LauncherPreferences(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_LEAVE -> scope.launch { leave() }
            ACTION_TOGGLE_MIC -> scope.launch { toggleMicrophone() }
            else -> intent?.getIntExtra(EXTRA_SERVER_ID, 0)?.takeIf { it > 0 && (it != serverId || room == null) }?.let {
                startForeground(NOTIFICATION_ID, notification())
                join(it)
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY
    }

    private fun join(id: Int) {
        val previous = session
        session = scope.launch {
            // The previous session is cancelled before the old room is dropped, so its watch loop
            // stops reporting for the old server.
            previous?.cancel()
            // A room of another server is left before the new one is joined.
            room?.let { old ->
                room = null
                stopTimeout(old)
                runCatching { api.voicePresence(serverId, false, false) }
            }
            // This is set before the token request. A failed join leaves serverId at the new id
            // with room null.
            serverId = id
            VoiceStateBus.publish("Подключение к голосовой комнате…")
            try {
                val join = api.voiceToken(id)
                val created = LiveKit.create(applicationContext)
                // Stored before connecting, so leave or onDestroy during the connect still find
                // this room.
                room = created
                startConnect(created, join)
                created.localParticipant.setMicrophoneEnabled(true)
                api.voicePresence(id, true, false)
                // Set before publishStatus, which puts roomName in the status text.
                roomName = join.room
                publishStatus()
                showOverlay()
                watch(created)
            } catch (error: Exception) {
                // A session cancelled by leave or a newer join must not publish an error or stop
                // the service.
                if (error is CancellationException) throw error
                VoiceStateBus.publish(error.message ?: "Голосовая комната недоступна.")
                stopSelf()
            }
        }
    }

    /** Publishes the members every half second and polls the room awareness every three. */
    private suspend fun watch(active: Room) {
        // This holds the last speaking state sent to the server, so voiceSpeaking is only called
        // when that state changes.
        var speaking = false
        var tick = 0
        while (true) {
            val local = active.localParticipant
            if (local.isSpeaking != speaking) {
                speaking = local.isSpeaking
                runCatching { api.voiceSpeaking(serverId, speaking) }
            }
            // Ticks 0, 6, 12… with the 500 ms delay poll awareness every three seconds, starting
            // at once. A failed poll keeps the previous awareness.
            if (tick++ % 6 == 0) runCatching { api.voiceAwareness(serverId) }.onSuccess { awareness = it }
            val people = active.people()
            VoiceStateBus.publishParticipants(people.map {
                // The display name falls back to the identity, then to an empty string.
                VoiceMember(it.name ?: it.identity.orEmpty(), VoiceAvatars.fromMetadata(it.metadata), it.isSpeaking)
            })
            updateOverlay(people)
            delay(500)
        }
    }

    /** The local participant first, then the others in the room. */
    private fun Room.people(): List<Participant> = listOf(localParticipant) + remoteParticipants.values

    private fun publishStatus() {
        // With no room or participant, the microphone counts as off and the status gets the off
        // suffix.
        val microphone = room?.localParticipant?.isMicrophoneEnabled() == true
        VoiceStateBus.publish("Голосовая комната: $roomName" + if (microphone) "" else " · микрофон выключен")
    }

    private suspend fun toggleMicrophone() {
        // Does nothing without a room.
        val local = room?.localParticipant ?: return
        local.setMicrophoneEnabled(!local.isMicrophoneEnabled())
        publishStatus()
        room?.let { updateOverlay(it.people()) }
    }

    private suspend fun leave() {
        // Cancelling the session first stops the watch loop from redrawing after the overlay is
        // removed below.
        session?.cancel()
        val active = room
        room = null
        stopTimeout(active)
        // Presence is cleared only when a server was set. Failures are ignored so that leaving
        // always completes.
        if (serverId > 0) runCatching { api.voicePresence(serverId, false, false) }
        serverId = 0
        removeOverlay()
        VoiceStateBus.publishParticipants(emptyList())
        VoiceStateBus.publish("Голосовая комната отключена")
        stopSelf()
    }

    override fun onDestroy() {
        val active = room
        room = null
        removeOverlay()
        // This also cancels the session and any overlay-launched coroutines.
        scope.cancel()
        if (active != null) {
            VoiceStateBus.publishParticipants(emptyList())
            VoiceStateBus.publish("Голосовая комната отключена")
        }
        // destroyTimeout runs in a fresh scope because the service scope was just cancelled. It
        // gets null when no room was active.
        CoroutineScope(Dispatchers.Default).launch { destroyTimeout(active) }
        super.onDestroy()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Голосовая комната", NotificationManager.IMPORTANCE_LOW)
        )
        // Tapping the notification's leave action sends ACTION_LEAVE back to onStartCommand.
        val leave = PendingIntent.getService(
            this, 1, Intent(this, VoiceService::class.java).setAction(ACTION_LEAVE), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_voice_microphone)
            .setContentTitle("SelvaRa: голосовая комната")
            .setContentText("Вы в голосовой комнате сервера")
            .setOngoing(true)
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_action_stop), "Выйти", leave).build())
            .build()
    }

    private fun showOverlay() {
        // The overlay is shown once per session, and only when the preference allows it.
        if (!preferences.overlayEnabled || overlay != null) return
        // Without the overlay permission, the settings screen opens and nothing is shown.
        // showOverlay is only called from join, so granting the permission takes effect on the
        // next join.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12, 12, 12, 12)
            background = GradientDrawable().apply { setColor(0xCC07162D.toInt()); cornerRadius = 24f }
        }
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // x and y are offsets from the top-left corner. dragOrClick later moves them.
            gravity = Gravity.TOP or Gravity.START
            x = 16
            y = 160
        }
        windows.addView(view, params)
        overlay = view
        overlayParams = params
    }

    private fun removeOverlay() {
        // A failed removal is ignored, and the fields are cleared either way.
        overlay?.let { runCatching { windows.removeView(it) } }
        overlay = null
        overlayRows = null
    }

    /** Rebuilds the overlay only when what it shows has changed. */
    private fun updateOverlay(people: List<Participant>) {
        // Nothing is drawn until showOverlay has created the window and a room exists.
        val view = overlay ?: return
        val local = room?.localParticipant ?: return
        // A non-numeric identity gives null, so no listener mute matches and every row shows as
        // not muted for me.
        val myId = local.identity?.toIntOrNull()
        val microphone = local.isMicrophoneEnabled()
        val rows = people.filter { !preferences.showOnlySpeakers || it.isSpeaking }.map { person ->
            val userId = person.identity?.toIntOrNull() ?: 0
            OverlayRow(
                userId,
                person.name ?: person.identity.orEmpty(),
                VoiceAvatars.fromMetadata(person.metadata),
                person === local,
                person.isSpeaking,
                awareness.listenerMutes.any { it.listenerUserId == myId && it.mutedUserId == userId },
                userId in awareness.inGameUserIds,
                microphone,
            )
        }
        // Data-class equality compares every field. Since microphone is copied into each row,
        // toggling the mic always forces a rebuild.
        if (rows == overlayRows) return
        overlayRows = rows
        view.removeAllViews()
        // Example: overlayScale 150 and density 2 give size(28) = 28 × 1.5 × 2 = 84 px.
        val scale = preferences.overlayScale / 100f
        fun size(value: Int) = (value * scale * resources.displayMetrics.density).toInt()
        view.addView(AccessibleTouchImageView(this).apply {
            setImageResource(if (microphone) R.drawable.ic_voice_microphone else R.drawable.ic_voice_microphone_muted_modern)
            contentDescription = if (microphone) "Выключить микрофон" else "Включить микрофон"
            // The first child is always the microphone button, even when no rows pass the filter.
            dragOrClick(this) { scope.launch { toggleMicrophone() } }
        }, LinearLayout.LayoutParams(size(28), size(28)))
        rows.forEach { row ->
            val line = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            // Tapping your own row does nothing. Tapping another row asks to flip its mute-for-me
            // state.
            val toggle = { if (!row.self) scope.launch { overlayMuteUpdate(this@VoiceService, row.userId, !row.mutedForMe) } }
            if (preferences.showVoiceAvatars) {
                line.addView(AccessibleTouchImageView(this).apply {
                    VoiceAvatars.load(scope, row.avatar, this)
                    contentDescription = "Аватар ${row.name}"
                    dragOrClick(this, toggle)
                }, LinearLayout.LayoutParams(size(28), size(28)))
            }
            line.addView(AccessibleTouchImageView(this).apply {
                // The first matching case wins. A remote member who is speaking but muted for me
                // shows the muted speaker, and your own muted mic beats everything.
                setImageResource(
                    when {
                        row.self && !row.microphone -> R.drawable.voice_microphone_muted
                        row.mutedForMe -> R.drawable.ic_voice_speaker_muted
                        row.speaking -> if (row.self) R.drawable.voice_self_talking else R.drawable.voice_remote_talking
                        row.inGame -> R.drawable.ic_voice_speaker
                        else -> R.drawable.voice_chat_unavailable
                    }
                )
                contentDescription = when {
                    row.mutedForMe -> "${row.name}: заглушён для вас"
                    row.speaking -> "${row.name}: говорит"
                    row.inGame -> "${row.name}: в игре"
                    else -> "${row.name}: не в игре"
                }
                dragOrClick(this, toggle)
            }, LinearLayout.LayoutParams(size(20), size(20)))
            if (preferences.showVoiceNames) {
                line.addView(AccessibleTouchTextView(this).apply {
                    text = row.name
                    // Names use 12 scaled by the overlay scale, so 150 gives 18.
                    textSize = 12f * scale
                    setTextColor(if (row.mutedForMe) 0xFF9DCBF3.toInt() else 0xFFFFFFFF.toInt())
                    setPadding(size(6), 0, size(6), 0)
                    dragOrClick(this, toggle)
                })
            }
            view.addView(line)
        }
    }

    /** A touch that moves drags the overlay window; one that stays put is a click. */
    private fun dragOrClick(target: View, click: () -> Unit) {
        // The click listener makes performClick below run the click action.
        target.setOnClickListener { click() }
        var startX = 0f
        var startY = 0f
        var originX = 0
        var originY = 0
        var moved = false
        target.setOnTouchListener { touched, event ->
            val params = overlayParams ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX
                    startY = event.rawY
                    originX = params.x
                    originY = params.y
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - startX
                    val dy = event.rawY - startY
                    // The threshold is the sum of the distances along each axis in raw pixels. dx
                    // 8 and dy 5 give 13, which counts as a drag.
                    if (abs(dx) + abs(dy) > 12) moved = true
                    if (moved) {
                        // The position is the origin plus the total offset since ACTION_DOWN, not
                        // a sum of step-by-step moves.
                        params.x = originX + dx.toInt()
                        params.y = originY + dy.toInt()
                        overlay?.let { windows.updateViewLayout(it, params) }
                    }
                }
                // A touch that never passed the threshold becomes a click.
                MotionEvent.ACTION_UP -> if (!moved) touched.performClick()
            }
            // Every event is consumed, so clicks reach the listener only through performClick.
            true
        }
    }

    companion object {
        const val EXTRA_SERVER_ID = "server_id"
        const val ACTION_LEAVE = "ru.selvara.launcher.voice.LEAVE"
        const val ACTION_TOGGLE_MIC = "ru.selvara.launcher.voice.TOGGLE_MIC"
        private const val CHANNEL_ID = "voice"
        /**
         * The id startForeground uses for the room notification.
         */
        private const val NOTIFICATION_ID = 7
    }
}
