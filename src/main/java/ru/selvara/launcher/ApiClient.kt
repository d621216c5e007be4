/*
 * Talks to the launcher's JSON HTTP API and turns each response into the app's model objects.
 * Almost every public method goes through the private request helper. That helper runs on the IO
 * dispatcher, attaches the bearer token from TokenStore when asked, and clears that token when an
 * authenticated call gets 401 or 403; the calling method then parses the returned object. Two
 * calls build their own connections instead: openMinecraftDownload returns a live stream for a
 * release listed by minecraftCatalog, and completeMinecraftAd confirms a reward started by
 * startMinecraftAd. A successful completeMinecraftAd stores its reward token, and later downloads
 * send it when the caller passes none.
 */
package ru.selvara.launcher

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The only mutable state is minecraftRewardToken. tokens supplies the access token and device id
 * for requests, and request clears it after an authenticated 401 or 403.
 */
class ApiClient(internal val tokens: TokenStore) {
    companion object {
        /**
         * Every relative API path and relative asset path is appended to this value, so it must
         * end with a slash. absolute strips leading slashes from a path so exactly one slash
         * separates the two parts.
         */
        const val BASE_URL = "https://launcher-api.example/"
    }

    /**
     * Set only by completeMinecraftAd after the server accepts an ad view. openMinecraftDownload
     * reads it when no explicit reward token is passed, and nothing here ever clears it.
     */
    private var minecraftRewardToken: String? = null

    suspend fun servers(): List<GameServer> {
        // Parsing happens after request returns, so a missing required key such as id throws
        // JSONException straight to the caller. It does not become the IOException that request
        // uses for malformed bodies.
        val json = request("api/player-launcher/servers", "GET", authenticated = true)
        // A missing servers array yields an empty list rather than an error.
        val array = json.optJSONArray("servers") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                // getJSONObject throws if an element is not an object. mapObjects, used by the
                // other list parsers, skips such entries instead.
                val item = array.getJSONObject(index)
                // Optional fields fall back to defaults: port becomes 19132 when absent, and
                // pingMs and bedrockProtocol become null for a missing or JSON null value. A blank
                // serverChannel is passed to ServerChannelPolicy.resolve as null, together with
                // version, title and status. Logo and banner go through absoluteOrEmpty, so a
                // blank path stays blank instead of becoming the base URL.
                add(
                    GameServer(
                        id = item.getInt("id"),
                        title = item.optString("title"),
                        ip = item.optString("ip"),
                        port = item.optInt("port", 19132),
                        logo = absoluteOrEmpty(item.optString("logoPath")),
                        status = item.optString("status"),
                        playersOnline = item.optInt("playersOnline"),
                        playersMax = item.optInt("playersMax"),
                        pingMs = item.opt("pingMs").let { if (it == null || it == JSONObject.NULL) null else (it as Number).toInt() },
                        panelManaged = item.optBoolean("panelManaged"),
                        ownerVerified = item.optBoolean("ownerVerified"),
                        voiceOnline = item.optInt("voiceOnline"),
                        rating = item.optInt("rating"),
                        serverChannel = ServerChannelPolicy.resolve(
                            item.optString("serverChannel").ifBlank { null },
                            item.optString("bedrockVersion"),
                            item.optString("title"),
                            item.optString("status"),
                        ),
                        bedrockProtocol = item.nullableInt("bedrockProtocol"),
                        bedrockVersion = item.optString("bedrockVersion"),
                        description = item.optString("description"),
                        city = item.optString("city"),
                        region = item.optString("region"),
                        ownerNickname = item.optString("ownerNickname"),
                        banner = absoluteOrEmpty(item.optString("bannerPath")),
                    ),
                )
            }
        }
    }

    suspend fun serverChat(serverId: Int): ServerChat {
        // A zero or negative id fails with IllegalArgumentException before any network call.
        require(serverId > 0)
        val json = request("api/player-launcher/servers/$serverId/chat", "GET", authenticated = true)
        // access is required; a response without it throws JSONException here.
        val access = json.getJSONObject("access")
        // A JSON null bannedUntil can come out of optString as the text "null", and takeIf turns
        // that back into a Kotlin null. parentId uses optLong, which gives 0 for a missing or null
        // value, so only positive ids count as replies.
        return ServerChat(
            canPost = access.optBoolean("canPost"),
            bannedUntil = access.optString("bannedUntil").takeIf { it != "null" },
            messages = json.optJSONArray("messages").mapObjects { item ->
                ChatMessage(
                    id = item.getLong("id"),
                    parentId = item.optLong("parentId").takeIf { it > 0 },
                    nickname = item.getString("nickname"),
                    body = item.getString("body"),
                    createdAt = item.optString("createdAt"),
                    canEdit = item.optBoolean("canEdit"),
                    canDelete = item.optBoolean("canDelete"),
                )
            },
        )
    }

    suspend fun sendServerChat(serverId: Int, body: String, parentId: Long? = null) {
        // The length limit applies to the trimmed text, which is also what gets sent. For example,
        // "  a  " trims to length 1 and is rejected, while " ok " is sent as "ok". A null parentId
        // is written as JSON null, so the key is always present.
        require(serverId > 0 && body.trim().length in 2..3000)
        request(
            "api/player-launcher/servers/$serverId/chat",
            "POST",
            JSONObject()
                .put("body", body.trim())
                .put("parentId", parentId ?: JSONObject.NULL),
            authenticated = true,
        )
    }

    suspend fun minecraftCatalog(): MinecraftCatalog {
        val json = request("api/player-launcher/minecraft/releases", "GET", authenticated = true)
        // The server's "preview" channel maps to BETA. Any other unknown channel aborts the whole
        // catalog with IllegalStateException rather than skipping that one release.
        return MinecraftCatalog(
            premium = json.optBoolean("premium"),
            releases = json.optJSONArray("releases").mapObjects { item ->
                val channel = when (item.getString("channel")) {
                    "stable" -> MinecraftReleaseChannel.STABLE
                    "preview" -> MinecraftReleaseChannel.BETA
                    else -> error("Неизвестный канал")
                }
                // Every field except notes is required, so one incomplete release entry makes the
                // whole call throw JSONException. sizeBytes is later compared with the download's
                // Content-Length.
                MinecraftDownload(
                    id = item.getString("id"),
                    channel = channel,
                    versionName = item.getString("versionName"),
                    versionCode = item.getLong("versionCode"),
                    packageName = item.getString("packageName"),
                    abi = item.getString("abi"),
                    sizeBytes = item.getLong("sizeBytes"),
                    sha256 = item.getString("sha256"),
                    notes = item.optString("notes"),
                    downloadPath = item.getString("downloadPath"),
                )
            },
        )
    }

    /**
     * This is a blocking call: it is not suspend and reads the response code on the calling
     * thread, so it must run off the main thread. On success the caller owns the returned stream
     * and must close it. On any failure the connection is disconnected before the exception is
     * rethrown.
     */
    fun openMinecraftDownload(
        release: MinecraftDownload,
        rewardToken: String? = null,
    ): InputStream {
        // Only a 32-character lowercase hex id passes, and the path must be exactly the one built
        // from that id. As a result, the bearer token below is only ever sent to this one endpoint
        // shape, never to an arbitrary path taken from the catalog.
        require(release.id.matches(Regex("[a-f0-9]{32}")))
        require(release.downloadPath == "api/player-launcher/minecraft/releases/${release.id}/download")
        // With no stored login this throws IOException, not the SecurityException that request
        // throws.
        val access = tokens.loadToken() ?: throw IOException("Войдите в аккаунт")
        val connection = (URL(BASE_URL + release.downloadPath).openConnection() as HttpURLConnection).apply {
            // Перенаправления не выполняются автоматически.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            // readTimeout applies to each read of the returned stream, not only to waiting for the
            // headers.
            readTimeout = 30_000
            setRequestProperty("Authorization", "Bearer $access")
            (rewardToken ?: minecraftRewardToken)?.takeIf(String::isNotBlank)?.let {
                setRequestProperty("X-Reward-Token", it)
            }
            // Ответ без сжатия: ниже его размер сверяется с каталогом.
            setRequestProperty("Accept-Encoding", "identity")
        }
        try {
            // Reading responseCode sends the request. With redirects off, a 3xx reply is not
            // followed and falls into the generic branch below, with its status in the message.
            val status = connection.responseCode
            // 401 and 403 get their own messages. Unlike request, this method leaves the stored
            // token in place on them.
            if (status != HttpURLConnection.HTTP_OK) throw IOException(
                when (status) {
                    HttpURLConnection.HTTP_UNAUTHORIZED -> "Войдите повторно"
                    HttpURLConnection.HTTP_FORBIDDEN -> "Нужна действующая подписка Premium"
                    else -> "Загрузка недоступна: $status"
                },
            )
            // contentLengthLong is -1 when the header is missing, so a response without a length
            // also fails this check. With identity encoding, a match means the body is exactly the
            // byte count the catalog listed; sizeBytes 1048576 needs Content-Length 1048576.
            val declaredSize = connection.contentLengthLong
            if (declaredSize != release.sizeBytes) throw IOException("Размер ответа не совпал с каталогом")
            // Закрытие потока освобождает соединение.
            return DisconnectingInputStream(connection, connection.inputStream)
        } catch (error: Exception) {
            // The catch covers the IOExceptions thrown above and any failure while opening the
            // stream, so no failure path leaves the connection open. The original exception is
            // rethrown unchanged.
            connection.disconnect()
            throw error
        }
    }

    suspend fun startMinecraftAd(): MinecraftAdReward {
        val json = request(
            "api/player-launcher/minecraft/ad/start",
            "POST",
            JSONObject(),
            authenticated = true,
        )
        // durationSeconds defaults to 12, and an absent token comes back as an empty string rather
        // than null.
        return MinecraftAdReward(
            token = json.optString("token"),
            durationSeconds = json.optInt("durationSeconds", 12),
            adUrl = json.optString("adUrl"),
            premium = json.optBoolean("premium"),
        )
    }

    /**
     * This method builds its own connection because the reward token travels in the X-Reward-Token
     * header, which request has no way to set. On success it remembers the token for
     * openMinecraftDownload.
     */
    suspend fun completeMinecraftAd(token: String) {
        val url = URL(BASE_URL + "api/player-launcher/minecraft/ad/complete")
        // openConnection only creates the connection object; nothing is sent until the body is
        // written inside the IO block.
        val connection = url.openConnection() as HttpURLConnection
        withContext(Dispatchers.IO) {
            try {
                // Missing login throws SecurityException, the same as request.
                val access = tokens.loadToken() ?: throw SecurityException("Войдите в аккаунт")
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer $access")
                connection.setRequestProperty("X-Reward-Token", token)
                connection.setRequestProperty("Content-Type", "application/json")
                // The body is an empty JSON object, and writing it connects and sends the headers
                // set above.
                connection.outputStream.use { it.write("{}".toByteArray()) }
                // Any non-2xx status gives the same "not fully watched" message, whatever the
                // status. The token is stored only after a 2xx.
                if (connection.responseCode !in 200..299) throw IOException("Реклама ещё не просмотрена полностью.")
                minecraftRewardToken = token
            } finally {
                // finally disconnects on every path, including the no-token case.
                connection.disconnect()
            }
        }
    }

    suspend fun latestAndroidUpdate(): AppUpdate? {
        // This call is unauthenticated, so it works before sign-in, and a 401 here never clears
        // the stored token.
        val json = request("api/products/android/latest", "GET")
        // No release object means there is no update, so the method returns null instead of
        // throwing.
        val release = json.optJSONObject("release") ?: return null
        // downloadUrl goes through absolute so that a relative path from the server can be opened
        // directly.
        return AppUpdate(
            versionCode = release.getInt("versionCode"),
            versionName = release.getString("versionName"),
            downloadUrl = absolute(release.getString("downloadUrl")),
            sizeBytes = release.getLong("sizeBytes"),
            sha256 = release.getString("sha256"),
            releaseNotes = release.optString("releaseNotes"),
            mandatory = release.optBoolean("mandatory"),
        )
    }

    /**
     * First step of device linking. The server returns a login URL, and pollLink is called with
     * the same state afterwards. The call is unauthenticated and sends the device id and a fixed
     * source tag. expiresIn and pollInterval fall back to 900 and 3 when omitted.
     */
    suspend fun startLink(state: String, deviceName: String): LinkStart {
        val body = JSONObject()
            .put("state", state)
            .put("source", "android-player-launcher")
            .put("device_id", tokens.deviceId())
            .put("device_name", deviceName)
        val json = request("api/player-launcher/link/start", "POST", body)
        return LinkStart(
            loginUrl = json.getString("login_url"),
            expiresIn = json.optInt("expires_in", 900),
            pollInterval = json.optInt("poll_interval", 3),
        )
    }

    suspend fun pollLink(state: String): LinkPoll {
        // state and device id go into the query string, so both are URL-encoded. Otherwise a state
        // containing & or = would split into extra parameters.
        val encodedState = java.net.URLEncoder.encode(state, "UTF-8")
        val encodedDevice = java.net.URLEncoder.encode(tokens.deviceId(), "UTF-8")
        val json = request("api/player-launcher/link/poll?state=$encodedState&deviceId=$encodedDevice", "GET")
        // accessToken is set only when the field is a non-blank string. A JSON null, a number or
        // an empty string all leave it null.
        return LinkPoll(
            status = json.optString("status"),
            accessToken = json.opt("access_token").let { if (it is String && it.isNotBlank()) it else null },
        )
    }

    suspend fun profile(): LauncherUser {
        val json = request("api/player-launcher/me", "GET", authenticated = true)
        val user = json.getJSONObject("user")
        // A missing subscription object reads as inactive, 0 days left and not lifetime.
        val sub = json.optJSONObject("subscription")
        return LauncherUser(
            id = user.getInt("id"),
            nickname = user.optString("nickname"),
            role = user.optString("role"),
            avatar = absoluteOrEmpty(user.optString("avatar")),
            minecraftGamertag = user.optString("minecraft_gamertag"),
            subscriptionActive = sub?.optBoolean("active") == true,
            subscriptionDaysLeft = sub?.optInt("days_left") ?: 0,
            subscriptionLifetime = sub?.optBoolean("is_lifetime") == true,
        )
    }

    suspend fun accountProfile(): ProfileEditorData {
        val json = request("api/player-launcher/account/profile", "GET", authenticated = true)
        // profile is required while cities is optional. gender falls back to "none", and cityId
        // falls back to null when missing or JSON null.
        val profile = json.getJSONObject("profile").let {
            AccountProfile(
                email = it.optString("email"),
                nickname = it.optString("nickname"),
                role = it.optString("role"),
                gender = it.optString("gender", "none"),
                fullName = it.optString("fullName"),
                birthDate = it.optString("birthDate"),
                about = it.optString("about"),
                telegram = it.optString("telegram"),
                vk = it.optString("vk"),
                phone = it.optString("phone"),
                website = it.optString("website"),
                avatarPath = it.optString("avatarPath"),
                cityId = it.nullableInt("cityId"),
                showEmail = it.optBoolean("showEmail"),
                showPhone = it.optBoolean("showPhone"),
                showTelegram = it.optBoolean("showTelegram"),
                showVk = it.optBoolean("showVk"),
                showWebsite = it.optBoolean("showWebsite"),
            )
        }
        return ProfileEditorData(profile, parseCities(json.optJSONArray("cities")))
    }

    /**
     * email, nickname and role are read by accountProfile but not sent here, so this call leaves
     * them unchanged. A null cityId is sent as JSON null.
     */
    suspend fun updateAccountProfile(profile: AccountProfile) {
        request(
            path = "api/player-launcher/account/profile",
            method = "PUT",
            body = JSONObject()
                .put("gender", profile.gender)
                .put("fullName", profile.fullName)
                .put("birthDate", profile.birthDate)
                .put("about", profile.about)
                .put("telegram", profile.telegram)
                .put("vk", profile.vk)
                .put("phone", profile.phone)
                .put("website", profile.website)
                .put("avatarPath", profile.avatarPath)
                .put("cityId", profile.cityId ?: JSONObject.NULL)
                .put("showEmail", profile.showEmail)
                .put("showPhone", profile.showPhone)
                .put("showTelegram", profile.showTelegram)
                .put("showVk", profile.showVk)
                .put("showWebsite", profile.showWebsite),
            authenticated = true,
        )
    }

    suspend fun connections(): ConnectionsData {
        val json = request("api/player-launcher/account/connections", "GET", authenticated = true)
        // Both lists accept a missing array. webLink falls back to a relative dashboard path,
        // which absolute then prefixes with BASE_URL.
        return ConnectionsData(
            oauth = json.optJSONArray("connections").mapObjects {
                OAuthConnection(
                    provider = it.optString("provider"),
                    username = it.optString("username"),
                    isPublic = it.optBoolean("isPublic"),
                )
            },
            players = json.optJSONArray("playerLinks").mapObjects {
                PlayerAccountLink(
                    id = it.optLong("id"),
                    serverId = it.optInt("serverId"),
                    serverTitle = it.optString("serverTitle"),
                    gamertag = it.optString("gamertag"),
                    xuid = it.optString("xuid"),
                    isOnline = it.optBoolean("isOnline"),
                )
            },
            webLink = absolute(json.optString("webLink", "/dashboard/connections")),
        )
    }

    suspend fun createPlayerLinkCode(): String {
        // An empty JSON body still makes request send a POST with a JSON content type. The code
        // field is required in the reply.
        val json = request("api/player-launcher/account/player-link", "POST", JSONObject(), authenticated = true)
        return json.getString("code")
    }

    suspend fun unlinkPlayer(playerId: Long) {
        request("api/player-launcher/account/player-links/$playerId", "DELETE", authenticated = true)
    }

    suspend fun ownedServers(): OwnedServersData {
        val json = request("api/player-launcher/account/servers", "GET", authenticated = true)
        // Each server object is handed to an OwnedServerMapper built with this client; cities uses
        // the same parser as accountProfile.
        return OwnedServersData(
            servers = json.optJSONArray("servers").mapObjects(OwnedServerMapper(this)),
            cities = parseCities(json.optJSONArray("cities")),
            premium = json.optBoolean("premium"),
        )
    }

    suspend fun saveOwnedServer(server: OwnedServerItem) {
        // An id of 0 or less means a new server, which is POSTed to the collection. A positive id
        // is PUT to its own path; for example, id 7 goes to PUT .../servers/7.
        val path = if (server.id > 0) "api/player-launcher/account/servers/${server.id}" else "api/player-launcher/account/servers"
        // A null cityId is sent as JSON null so the key is always present.
        request(
            path = path,
            method = if (server.id > 0) "PUT" else "POST",
            body = JSONObject()
                .put("title", server.title)
                .put("ip", server.ip)
                .put("port", server.port)
                .put("description", server.description)
                .put("cityId", server.cityId ?: JSONObject.NULL)
                .put("websiteUrl", server.websiteUrl)
                .put("discordUrl", server.discordUrl),
            authenticated = true,
        )
    }

    suspend fun deleteOwnedServer(serverId: Int) {
        request("api/player-launcher/account/servers/$serverId", "DELETE", authenticated = true)
    }

    suspend fun serverCommand(serverId: Int, code: String) {
        // text is always sent as an empty string; only code varies between calls.
        request(
            "api/player-launcher/account/servers/$serverId/command",
            "POST",
            JSONObject().put("code", code).put("text", ""),
            authenticated = true,
        )
    }

    suspend fun notifications(): List<AccountNotification> {
        val json = request("api/player-launcher/account/notifications", "GET", authenticated = true)
        // A missing array gives an empty list, and absent fields read as 0, false or empty
        // strings.
        return json.optJSONArray("notifications").mapObjects {
            AccountNotification(
                id = it.optLong("id"),
                type = it.optString("type"),
                title = it.optString("title"),
                body = it.optString("body"),
                targetUrl = it.optString("targetUrl"),
                isRead = it.optBoolean("isRead"),
                createdAt = it.optString("createdAt"),
            )
        }
    }

    suspend fun markNotificationRead(notificationId: Long) {
        request(
            "api/player-launcher/account/notifications/$notificationId/read",
            "POST",
            JSONObject(),
            authenticated = true,
        )
    }

    suspend fun conversations(): List<ConversationItem> {
        val json = request("api/player-launcher/account/messages", "GET", authenticated = true)
        return json.optJSONArray("conversations").mapObjects {
            ConversationItem(
                userId = it.optInt("userId"),
                nickname = it.optString("nickname"),
                avatarPath = absoluteOrEmpty(it.optString("avatarPath")),
                lastMessage = it.optString("lastMessage"),
                lastAt = it.optString("lastAt"),
                unreadCount = it.optInt("unreadCount"),
            )
        }
    }

    suspend fun conversation(userId: Int): ConversationData {
        val json = request("api/player-launcher/account/messages/$userId", "GET", authenticated = true)
        val user = json.getJSONObject("user")
        // user and its id are required, while the message list and other fields fall back to empty
        // values.
        return ConversationData(
            userId = user.getInt("id"),
            nickname = user.optString("nickname"),
            avatar = absoluteOrEmpty(user.optString("avatar")),
            messages = json.optJSONArray("messages").mapObjects {
                DirectMessage(
                    id = it.optLong("id"),
                    senderId = it.optInt("senderId"),
                    recipientId = it.optInt("recipientId"),
                    body = it.optString("body"),
                    createdAt = it.optString("createdAt"),
                    senderNickname = it.optString("senderNickname"),
                    senderAvatarPath = absoluteOrEmpty(it.optString("senderAvatarPath")),
                )
            },
        )
    }

    suspend fun sendMessage(userId: Int, body: String) {
        request(
            path = "api/player-launcher/messages/$userId",
            method = "POST",
            body = JSONObject().put("body", body),
            authenticated = true,
        )
    }

    suspend fun voiceToken(serverId: Int): VoiceJoin {
        val json = request(
            "api/player-launcher/voice/$serverId/token",
            "POST",
            JSONObject(),
            authenticated = true,
        )
        return VoiceJoin(
            url = json.getString("url"),
            token = json.getString("token"),
            room = json.getString("room"),
            displayName = json.optString("displayName"),
        )
    }

    suspend fun voicePresence(serverId: Int, connected: Boolean, speaking: Boolean) {
        request(
            "api/player-launcher/voice/$serverId/presence",
            "POST",
            JSONObject().put("connected", connected).put("speaking", speaking),
            authenticated = true,
        )
    }

    suspend fun voiceSpeaking(serverId: Int, speaking: Boolean) {
        request(
            "api/player-launcher/voice/$serverId/speaking",
            "POST",
            JSONObject().put("speaking", speaking),
            authenticated = true,
        )
    }

    suspend fun voiceAwareness(serverId: Int): VoiceRoomAwareness {
        val json = request("api/player-launcher/voice/$serverId/spatial", "GET", authenticated = true)
        val serverPlayers = json.optJSONArray("players") ?: JSONArray()
        // Only objects with a positive userId are kept. The set drops duplicates, so two rows for
        // user 5 give {5}.
        val activePlayerIds = buildSet {
            for (i in 0 until serverPlayers.length()) {
                val id = serverPlayers.optJSONObject(i)?.optInt("userId", 0) ?: 0
                if (id > 0) add(id)
            }
        }
        val mutes = json.optJSONArray("listenerMutes") ?: JSONArray()
        return VoiceRoomAwareness(
            inGameUserIds = activePlayerIds,
            listenerMutes = buildList {
                for (i in 0 until mutes.length()) {
                    // Rows that aren't objects, or that lack either positive id, are skipped
                    // rather than failing the whole call.
                    val row = mutes.optJSONObject(i) ?: continue
                    val listenerId = row.optInt("listenerUserId", 0)
                    val targetId = row.optInt("mutedUserId", 0)
                    if (listenerId > 0 && targetId > 0) add(VoiceListenerMute(listenerId, targetId))
                }
            },
        )
    }

    suspend fun voiceListenerMute(serverId: Int, userId: Int, muted: Boolean) {
        request(
            "api/player-launcher/voice/$serverId/listener-mute",
            "POST",
            JSONObject().put("userId", userId).put("muted", muted),
            authenticated = true,
        )
    }

    suspend fun nextVoiceActivation(): Int? {
        val json = request("api/player-launcher/activations/next", "GET", authenticated = true)
        // isNull is true for both a missing key and JSON null, so either case returns null.
        if (json.isNull("voice_server_id")) return null
        val serverId = json.optInt("voice_server_id")
        // A value of 0 or below also returns null.
        return serverId.takeIf { it > 0 }
    }

    suspend fun armMinecraftLink(serverId: Int, gamertag: String): Boolean {
        val response = request(
            path = "api/player-launcher/activations/link-arm",
            method = "POST",
            body = JSONObject().put("serverId", serverId).put("gamertag", gamertag),
            authenticated = true,
        )
        // A missing armed field reads as false.
        return response.optBoolean("armed")
    }

    suspend fun revokeSession() {
        // This only tells the server; the stored token is not touched here.
        request("api/player-launcher/session/current", "DELETE", authenticated = true)
    }

    /**
     * Shared transport for nearly every call. It opens the connection and writes the body if any,
     * then reads the status. Both success and error bodies are parsed as JSON, so the server's
     * message field can become the IOException text.
     */
    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        authenticated: Boolean = false,
    ): JSONObject = withContext(Dispatchers.IO) {
        // The apply block also writes the body, so the request is sent before the try. The token
        // check comes first, so a missing login throws before any body is written.
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            if (authenticated) {
                val access = tokens.loadToken() ?: throw SecurityException("Войдите в аккаунт")
                setRequestProperty("Authorization", "Bearer $access")
            }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Writing to outputStream connects the request. It must follow every
                // setRequestProperty call, because headers can't be changed once the connection is
                // open.
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        try {
            // Error statuses keep their body in errorStream, which can be null; that case reads as
            // an empty string.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.let { BufferedReader(InputStreamReader(it)).use(BufferedReader::readText) }.orEmpty()
            // A blank body, such as an empty success reply, becomes an empty object, so opt
            // lookups return their defaults.
            val json = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            if (connection.responseCode !in 200..299) {
                // Only authenticated calls clear the token, so a 401 from an anonymous call such
                // as pollLink leaves a stored login alone.
                if (authenticated && (connection.responseCode == 401 || connection.responseCode == 403)) {
                    tokens.clearToken()
                }
                // For example, a 422 with {"message":"Title taken"} throws IOException("Title
                // taken"), while an error with an empty body gets the generic text.
                throw IOException(json.optString("message").ifBlank { "Ошибка API" })
            }
            json
        } catch (exception: JSONException) {
            // Only body parsing throws JSONException here, so an HTML error page gives this
            // message instead of the status-based one. The IOException from a non-2xx status
            // passes through untouched.
            throw IOException("Сервер вернул некорректный ответ", exception)
        } finally {
            // Runs on every path, after the whole body has already been read into memory.
            connection.disconnect()
        }
    }

    private fun absolute(path: String): String = when {
        path.startsWith("https://") -> path
        else -> BASE_URL + path.trimStart('/')
    }

    /**
     * A blank path stays blank, so a missing image isn't turned into the bare base URL.
     */
    private fun absoluteOrEmpty(path: String): String = if (path.isBlank()) "" else absolute(path)

    /**
     * Returns null for a missing key or JSON null. Any other value must be a Number, and toInt
     * truncates it, so 12.7 becomes 12.
     */
    private fun JSONObject.nullableInt(name: String): Int? =
        when (val value = opt(name)) {
            null, JSONObject.NULL -> null
            else -> (value as Number).toInt()
        }

    /**
     * A missing cities array gives an empty list; absent ids read as 0.
     */
    private fun parseCities(array: JSONArray?): List<CityItem> = array.mapObjects {
        CityItem(id = it.optInt("id"), name = it.optString("name"), region = it.optString("region"))
    }

    /**
     * This is internal rather than private, so it can be called from outside the class within the
     * module. Unlike servers(), a missing id becomes 0 here instead of throwing.
     */
    internal fun parseOwnedServer(item: JSONObject): OwnedServerItem = OwnedServerItem(
        id = item.optInt("id"),
        title = item.optString("title"),
        ip = item.optString("ip"),
        port = item.optInt("port", 19132),
        description = item.optString("description"),
        status = item.optString("status"),
        playersOnline = item.optInt("playersOnline"),
        playersMax = item.optInt("playersMax"),
        cityId = item.nullableInt("cityId"),
        websiteUrl = item.optString("websiteUrl"),
        discordUrl = item.optString("discordUrl"),
        logoPath = absoluteOrEmpty(item.optString("logoPath")),
        bannerPath = absoluteOrEmpty(item.optString("bannerPath")),
    )

    /**
     * A null array gives an empty list, and entries that aren't JSON objects are skipped, so one
     * odd element never fails the whole list.
     */
    private fun <T> JSONArray?.mapObjects(factory: (JSONObject) -> T): List<T> = buildList {
        if (this@mapObjects == null) return@buildList
        for (index in 0 until length()) optJSONObject(index)?.let { add(factory(it)) }
    }
}
