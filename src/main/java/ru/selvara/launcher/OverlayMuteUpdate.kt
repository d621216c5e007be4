/*
 * Sends a user's listener mute state for the service's server through its API; failures are logged
 * as warnings, never rethrown.
 */
package ru.selvara.launcher

import android.util.Log

suspend fun overlayMuteUpdate(service: VoiceService, userId: Int, muted: Boolean) {
            runCatching { service.api.voiceListenerMute(service.serverId, userId, muted) }
                .onFailure { Log.w("SelvaRaVoice", "Listener mute update failed", it) }
        }
