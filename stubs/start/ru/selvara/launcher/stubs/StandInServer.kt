/*
 * Stand-in for the launcher's web API and site, its ad service and its update and APK hosts:
 * one in-memory HTTP server on 127.0.0.1, seeded from stubs/seed.json, that keeps what is posted.
 * The files it serves (stubs/apks) get their sizes and SHA-256 computed here and go out slowly.
 * A GET of the site's sign-in page for a pending link state signs that link in, as the user
 * finishing sign-in would.
 * Voice rooms are the LiveKit stand-in's: the seeded members of a room join it when a token for
 * that room is first handed out.
 */
package ru.selvara.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.livekit.android.room.Room
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val dir: File = File("stubs")) : AutoCloseable {
    private val seed = JSONObject(File(dir, "seed.json").readText())
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val me = seed.getInt("me")
    private val users = seed.getJSONArray("users").objects().associateBy { it.getInt("id") }
    private val servers = seed.getJSONArray("servers").objects()
    private val chats = seed.getJSONObject("chats")
    private val profile = seed.getJSONObject("profile")
    private val connections = seed.getJSONArray("connections").objects()
    private val playerLinks = seed.getJSONArray("playerLinks").objects().toMutableList()
    private val ownedServers = seed.getJSONArray("ownedServers").objects().toMutableList()
    private val notifications = seed.getJSONArray("notifications").objects()
    private val messages = seed.getJSONArray("messages").objects().toMutableList()
    private val tokens = mutableMapOf<String, Int>()
    private val links = mutableMapOf<String, String?>()
    private val ads = mutableMapOf<String, Pair<Long, Boolean>>()
    private val voiceSecret = UUID.randomUUID().toString().toByteArray()
    private val voiceRooms = mutableMapOf<Int, List<Room>>()
    private val presence = mutableMapOf<Int, MutableSet<Int>>()
    private val speaking = mutableMapOf<Int, MutableSet<Int>>()
    private val listenerMutes = mutableMapOf<Int, MutableSet<Pair<Int, Int>>>()
    private var armed: Pair<Int, Long>? = null
    private var nextId = 1000

    /** What each download path serves; the catalog and the update keep the sizes and hashes of the files. */
    val served = mutableMapOf<String, ByteArray>()
    private val releases: List<JSONObject>
    private val update: JSONObject

    /** Premium is off for the seeded user; only a test's own call switches it on. */
    @Volatile var premium = false
    @Volatile var updateAvailable = true
    @Volatile var adSeconds = seed.getInt("adSeconds")

    /** Every request as "METHOD path", in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        releases = seed.getJSONArray("releases").objects().map { item ->
            val bytes = File(dir, "apks/" + item.getString("file")).readBytes()
            val id = sha256(item.getString("channel") + "|" + item.getLong("versionCode") + "|" + item.getString("abi")).lowercase().take(32)
            val path = "api/player-launcher/minecraft/releases/$id/download"
            served[path] = bytes
            JSONObject(item.toString()).put("id", id).put("downloadPath", path)
                .put("sizeBytes", bytes.size).put("sha256", sha256(bytes)).apply { remove("file") }
        }
        val updateSeed = seed.getJSONObject("update")
        val updateBytes = File(dir, "apks/" + updateSeed.getString("file")).readBytes()
        val updatePath = "android/" + updateSeed.getString("file")
        served[updatePath] = updateBytes
        update = JSONObject(updateSeed.toString()).put("downloadUrl", "https://launcher-updates.example/$updatePath")
            .put("sizeBytes", updateBytes.size).put("sha256", sha256(updateBytes)).apply { remove("file") }
        http.executor = Executors.newFixedThreadPool(4)
        http.createContext("/") { exchange ->
            runCatching { handle(exchange) }.onFailure {
                runCatching { reply(exchange, 500, JSONObject().put("message", "Ошибка стенда: ${it.message}")) }
            }
            exchange.close()
        }
        http.start()
    }

    val port: Int get() = http.address.port

    /** An access token for the seeded user, as the site would give after sign-in. */
    fun issueToken(): String = synchronized(this) { UUID.randomUUID().toString().also { tokens[it] = me } }

    fun hasToken(token: String): Boolean = synchronized(this) { token in tokens }

    /** The seeded member [name] starts or stops speaking in the voice room the player is present in. */
    fun speak(name: String, speaking: Boolean) = synchronized(this) {
        val member = voiceRooms.filterKeys { me in presence[it].orEmpty() }.values.flatten()
            .firstOrNull { it.localParticipant.name == name } ?: error("В комнате нет «$name»")
        member.localParticipant.isSpeaking = speaking
    }

    /** Who the launcher has reported as speaking in the voice room of [serverId]. */
    fun speaking(serverId: Int): Set<Int> = synchronized(this) { speaking[serverId].orEmpty().toSet() }

    fun listenerMutes(serverId: Int): Set<Pair<Int, Int>> = synchronized(this) { listenerMutes[serverId].orEmpty().toSet() }

    fun present(serverId: Int): Set<Int> = synchronized(this) { presence[serverId].orEmpty().toSet() }

    fun profile(): JSONObject = synchronized(this) { JSONObject(profile.toString()) }

    fun playerLinks(): List<Int> = synchronized(this) { playerLinks.map { it.getInt("id") } }

    fun ownedServers(): List<JSONObject> = synchronized(this) { ownedServers.map { JSONObject(it.toString()) } }

    fun notificationRead(id: Int): Boolean = synchronized(this) { notifications.first { it.getInt("id") == id }.getBoolean("isRead") }

    fun chat(serverId: Int): List<JSONObject> = synchronized(this) { chats.getJSONObject("$serverId").getJSONArray("messages").objects() }

    fun messagesWith(userId: Int): List<String> = synchronized(this) {
        messages.filter { it.getInt("senderId") == userId || it.getInt("recipientId") == userId }.map { it.getString("body") }
    }

    override fun close() {
        http.stop(0)
        synchronized(this) { voiceRooms.values.flatten().forEach { it.disconnect() } }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trimStart('/')
        val method = exchange.requestMethod
        val query = params(exchange.requestURI.rawQuery)
        requests += "$method $path"
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        served[path]?.takeIf { path.startsWith("android/") }?.let { return bytes(exchange, it) }
        if (method == "GET" && (path == "login" || path == "register" || path.startsWith("auth/"))) return signInPage(exchange, query)
        if (!path.startsWith("api/")) return reply(exchange, 404, JSONObject().put("message", "Не найдено"))
        when (path) {
            "api/player-launcher/link/start" -> return startLink(exchange, body)
            "api/player-launcher/link/poll" -> return pollLink(exchange, query)
            "api/products/android/latest" ->
                return reply(exchange, 200, if (updateAvailable) JSONObject().put("release", update) else JSONObject())
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = synchronized(this) { tokens[token] } ?: return reply(exchange, 401, JSONObject().put("message", "Требуется вход"))
        val parts = path.removePrefix("api/player-launcher/").split('/')
        val answer: Pair<Int, Any> = synchronized(this) { route(exchange, method, parts, body, user, token!!) }
        when (val value = answer.second) {
            is ByteArray -> bytes(exchange, value)
            else -> reply(exchange, answer.first, value as JSONObject)
        }
    }

    private fun route(exchange: HttpExchange, method: String, parts: List<String>, body: JSONObject, user: Int, token: String): Pair<Int, Any> {
        val ok = 200 to JSONObject().put("ok", true)
        fun fail(code: Int, message: String) = code to JSONObject().put("message", message)
        val id = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return when {
            parts == listOf("me") -> 200 to JSONObject()
                .put("user", JSONObject(users.getValue(user).toString()).apply { remove("subscription") })
                .put("subscription", JSONObject(users.getValue(user).optJSONObject("subscription")?.toString() ?: "{}")
                    .apply { if (premium) put("active", true).put("days_left", 30) })
            parts == listOf("session", "current") && method == "DELETE" -> ok.also { tokens.remove(token) }
            parts == listOf("servers") -> 200 to JSONObject().put("servers", JSONArray(servers))
            parts.size == 3 && parts[0] == "servers" && parts[2] == "chat" -> chat(method, id, body, user)
            parts == listOf("minecraft", "releases") ->
                200 to JSONObject().put("premium", premium).put("releases", JSONArray(releases))
            parts.size == 4 && parts[0] == "minecraft" && parts[3] == "download" -> {
                val reward = exchange.requestHeaders.getFirst("X-Reward-Token")
                val bytes = served["api/player-launcher/" + parts.joinToString("/")] ?: return fail(404, "Сборка не найдена")
                if (!premium && ads[reward]?.second != true) fail(403, "Сначала посмотрите рекламу") else 200 to bytes
            }
            parts == listOf("minecraft", "ad", "start") -> {
                val reward = UUID.randomUUID().toString()
                if (!premium) ads[reward] = System.nanoTime() to false
                200 to JSONObject().put("token", if (premium) "" else reward).put("durationSeconds", if (premium) 0 else adSeconds)
                    .put("adUrl", "https://launcher.example/ads/$reward").put("premium", premium)
            }
            parts == listOf("minecraft", "ad", "complete") -> {
                val reward = exchange.requestHeaders.getFirst("X-Reward-Token")
                val started = ads[reward]?.first ?: return fail(404, "Реклама не найдена")
                if (System.nanoTime() - started < adSeconds * 1_000_000_000L) fail(409, "Реклама ещё не досмотрена")
                else ok.also { ads[reward!!] = started to true }
            }
            parts == listOf("account", "profile") -> if (method == "PUT") {
                body.keys().forEach { profile.put(it, body.get(it)) }
                ok
            } else {
                val me = users.getValue(user)
                200 to JSONObject().put("profile", JSONObject(profile.toString()).put("email", me.optString("email"))
                    .put("nickname", me.getString("nickname")).put("role", me.getString("role")))
                    .put("cities", seed.getJSONArray("cities"))
            }
            parts == listOf("account", "connections") -> 200 to JSONObject()
                .put("connections", JSONArray(connections))
                .put("playerLinks", JSONArray(playerLinks.map { link ->
                    JSONObject(link.toString()).put("serverTitle", servers.firstOrNull { it.getInt("id") == link.getInt("serverId") }?.getString("title"))
                }))
                .put("webLink", "https://launcher.example/dashboard/connections")
            parts == listOf("account", "player-link") ->
                200 to JSONObject().put("code", UUID.randomUUID().toString().filter(Char::isLetterOrDigit).take(6).uppercase())
            parts.size == 3 && parts[1] == "player-links" && method == "DELETE" ->
                if (playerLinks.removeIf { it.getLong("id") == parts[2].toLong() }) ok else fail(404, "Профиль не найден")
            parts[0] == "account" && parts.getOrNull(1) == "servers" -> ownServer(method, parts.drop(2), body)
            parts == listOf("account", "notifications") -> 200 to JSONObject().put("notifications", JSONArray(notifications))
            parts.size == 4 && parts[1] == "notifications" && parts[3] == "read" ->
                notifications.firstOrNull { it.getLong("id") == parts[2].toLong() }?.let { it.put("isRead", true); ok }
                    ?: fail(404, "Уведомление не найдено")
            parts == listOf("account", "messages") -> 200 to JSONObject().put("conversations", JSONArray(conversations(user)))
            parts.size == 3 && parts[0] == "account" && parts[1] == "messages" -> {
                val other = users[parts[2].toInt()] ?: return fail(404, "Пользователь не найден")
                val thread = messages.filter { setOf(it.getInt("senderId"), it.getInt("recipientId")) == setOf(user, other.getInt("id")) }
                thread.filter { it.getInt("recipientId") == user }.forEach { it.put("read", true) }
                200 to JSONObject().put("user", JSONObject().put("id", other.getInt("id")).put("nickname", other.getString("nickname"))
                    .put("avatar", other.optString("avatar")))
                    .put("messages", JSONArray(thread.map { message ->
                        val sender = users.getValue(message.getInt("senderId"))
                        JSONObject(message.toString()).put("senderNickname", sender.getString("nickname")).put("senderAvatarPath", sender.optString("avatar"))
                    }))
            }
            parts.size == 2 && parts[0] == "messages" && method == "POST" -> {
                if (users[id] == null) return fail(404, "Пользователь не найден")
                val text = body.optString("body").trim()
                if (text.isEmpty()) return fail(422, "Пустое сообщение")
                messages += JSONObject().put("id", nextId++).put("senderId", user).put("recipientId", id).put("body", text)
                    .put("createdAt", now()).put("read", true)
                ok
            }
            parts.size == 3 && parts[0] == "voice" -> voice(parts[2], id, body, user)
            parts == listOf("activations", "link-arm") -> {
                if (servers.none { it.getInt("id") == body.optInt("serverId") }) return fail(404, "Сервер не найден")
                armed = body.getInt("serverId") to System.nanoTime()
                200 to JSONObject().put("armed", true)
            }
            parts == listOf("activations", "next") -> {
                val due = armed?.takeIf { System.nanoTime() - it.second >= 2_000_000_000L }
                if (due != null) armed = null
                200 to JSONObject().put("voice_server_id", due?.first ?: JSONObject.NULL)
            }
            else -> fail(404, "Не найдено")
        }
    }

    private fun chat(method: String, serverId: Int, body: JSONObject, user: Int): Pair<Int, Any> {
        val chat = chats.optJSONObject("$serverId") ?: JSONObject().put("canPost", true).put("bannedUntil", JSONObject.NULL)
            .put("messages", JSONArray()).also { chats.put("$serverId", it) }
        val list = chat.getJSONArray("messages")
        if (method == "POST") {
            val text = body.optString("body").trim()
            return when {
                !chat.getBoolean("canPost") || !chat.isNull("bannedUntil") -> 403 to JSONObject().put("message", "Писать в этот чат нельзя")
                text.length !in 2..3000 -> 422 to JSONObject().put("message", "Сообщение от 2 до 3000 символов")
                else -> {
                    list.put(JSONObject().put("id", nextId++).put("parentId", body.opt("parentId") ?: JSONObject.NULL)
                        .put("userId", user).put("body", text).put("createdAt", now()))
                    200 to JSONObject().put("ok", true)
                }
            }
        }
        return 200 to JSONObject()
            .put("access", JSONObject().put("canPost", chat.getBoolean("canPost")).put("bannedUntil", chat.opt("bannedUntil")))
            .put("messages", JSONArray(list.objects().map { message ->
                JSONObject(message.toString()).put("nickname", users.getValue(message.getInt("userId")).getString("nickname"))
                    .put("canEdit", message.getInt("userId") == user).put("canDelete", message.getInt("userId") == user)
            }))
    }

    private fun ownServer(method: String, rest: List<String>, body: JSONObject): Pair<Int, Any> {
        val ok = 200 to JSONObject().put("ok", true)
        val item = rest.firstOrNull()?.toIntOrNull()?.let { id -> ownedServers.firstOrNull { it.getInt("id") == id } }
        if (rest.isNotEmpty() && item == null) return 404 to JSONObject().put("message", "Сервер не найден")
        return when {
            rest.size == 2 && rest[1] == "command" -> when (body.optString("code")) {
                "start", "restart" -> ok.also { item!!.put("status", "online") }
                "stop" -> ok.also { item!!.put("status", "offline") }
                else -> 422 to JSONObject().put("message", "Неизвестная команда")
            }
            method == "DELETE" -> ok.also { ownedServers.remove(item) }
            method == "POST" || method == "PUT" -> {
                if (body.optString("title").isBlank() || body.optString("ip").isBlank()) {
                    return 422 to JSONObject().put("message", "Укажите название и адрес сервера")
                }
                val saved = item ?: JSONObject().put("id", nextId++).put("status", "offline").put("playersOnline", 0)
                    .put("playersMax", 0).put("logoPath", "").put("bannerPath", "").also { ownedServers += it }
                listOf("title", "ip", "port", "description", "cityId", "websiteUrl", "discordUrl").forEach { saved.put(it, body.opt(it)) }
                ok
            }
            else -> 200 to JSONObject().put("servers", JSONArray(ownedServers)).put("cities", seed.getJSONArray("cities")).put("premium", premium)
        }
    }

    private fun voice(action: String, serverId: Int, body: JSONObject, user: Int): Pair<Int, Any> {
        if (servers.none { it.getInt("id") == serverId }) return 404 to JSONObject().put("message", "Сервер не найден")
        val room = "server-$serverId"
        val url = "wss://voice.launcher.example"
        return when (action) {
            "token" -> {
                voiceRooms.getOrPut(serverId) {
                    seed.getJSONObject("voice").optJSONArray("$serverId").ints().map { member ->
                        Room().also { runBlocking { it.connect(url, voiceToken(member, room)) } }
                    }
                }
                200 to JSONObject().put("url", url).put("token", voiceToken(user, room)).put("room", room)
                    .put("displayName", users.getValue(user).getString("nickname"))
            }
            "presence" -> {
                val present = presence.getOrPut(serverId) { mutableSetOf() }
                if (body.optBoolean("connected")) present += user else present -= user
                200 to JSONObject().put("ok", true)
            }
            "speaking" -> {
                val talking = speaking.getOrPut(serverId) { mutableSetOf() }
                if (body.optBoolean("speaking")) talking += user else talking -= user
                200 to JSONObject().put("ok", true)
            }
            "listener-mute" -> {
                val mutes = listenerMutes.getOrPut(serverId) { mutableSetOf() }
                val pair = user to body.getInt("userId")
                if (body.optBoolean("muted")) mutes += pair else mutes -= pair
                200 to JSONObject().put("ok", true)
            }
            "spatial" -> 200 to JSONObject()
                .put("players", JSONArray(seed.getJSONObject("inGame").optJSONArray("$serverId").ints().map { JSONObject().put("userId", it) }))
                .put("listenerMutes", JSONArray(listenerMutes[serverId].orEmpty().map {
                    JSONObject().put("listenerUserId", it.first).put("mutedUserId", it.second)
                }))
            else -> 404 to JSONObject().put("message", "Не найдено")
        }
    }

    /** A JWT naming the participant and the room, signed with this server's own secret. */
    private fun voiceToken(userId: Int, room: String): String {
        val account = users.getValue(userId)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: JSONObject) = encoder.encodeToString(json.toString().toByteArray())
        // LiveKit's own access tokens carry the API key as iss, plus nbf and exp times. This token
        // has none of these, so it never expires. It holds only sub, name, metadata and the video
        // grant, which are the claims the Room class reads.
        val unsigned = part(JSONObject().put("alg", "HS256").put("typ", "JWT")) + "." + part(JSONObject()
            .put("sub", "$userId").put("name", account.getString("nickname"))
            .put("metadata", JSONObject().put("avatar", account.optString("avatar")).toString())
            .put("video", JSONObject().put("room", room).put("roomJoin", true)))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(voiceSecret, "HmacSHA256")) }
        return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray()))
    }

    private fun conversations(user: Int): List<JSONObject> =
        messages.groupBy { if (it.getInt("senderId") == user) it.getInt("recipientId") else it.getInt("senderId") }
            .map { (other, thread) ->
                val last = thread.maxBy { it.getInt("id") }
                val account = users.getValue(other)
                JSONObject().put("userId", other).put("nickname", account.getString("nickname")).put("avatarPath", account.optString("avatar"))
                    .put("lastMessage", last.getString("body")).put("lastAt", last.getString("createdAt"))
                    .put("unreadCount", thread.count { it.getInt("recipientId") == user && !it.optBoolean("read") })
            }

    private fun startLink(exchange: HttpExchange, body: JSONObject) {
        val state = body.optString("state")
        if (state.isBlank() || body.optString("device_id").isBlank()) return reply(exchange, 422, JSONObject().put("message", "Нет state"))
        synchronized(this) { links[state] = null }
        reply(exchange, 200, JSONObject().put("login_url", "https://launcher.example/login?state=" + URLEncoder.encode(state, "UTF-8"))
            .put("expires_in", 600).put("poll_interval", 2))
    }

    private fun pollLink(exchange: HttpExchange, query: Map<String, String>) {
        val state = query["state"].orEmpty()
        val answer = synchronized(this) {
            if (state !in links) return reply(exchange, 404, JSONObject().put("message", "Вход не найден"))
            links[state]?.also { links.remove(state) }
        }
        reply(exchange, 200, if (answer == null) JSONObject().put("status", "pending") else JSONObject().put("status", "approved").put("access_token", answer))
    }

    /** The site's sign-in pages; the return address of register and social pages carries the state. */
    private fun signInPage(exchange: HttpExchange, query: Map<String, String>) {
        val back = query["returnUrl"] ?: query["ReturnUrl"]
        val state = query["state"] ?: back?.let { params(URI(it).rawQuery)["state"] }
        val signed = synchronized(this) {
            if (state != null && state in links) links[state] = issueToken()
            state != null && links[state] != null
        }
        val html = if (signed) "<p>Вход выполнен. <a href=\"selvara-launcher://auth/complete?state=$state\">Вернуться в лаунчер</a></p>"
        else "<p>Ссылка входа устарела.</p>"
        val bytes = "<!doctype html><html><body>$html</body></html>".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (signed) 200 else 410, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A file goes out in twenty pieces over about two seconds, as over a slow network. */
    private fun bytes(exchange: HttpExchange, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        val piece = (bytes.size + 19) / 20
        for (start in bytes.indices step piece) {
            exchange.responseBody.write(bytes, start, minOf(piece, bytes.size - start))
            exchange.responseBody.flush()
            Thread.sleep(100)
        }
    }

    private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun now() = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')

    private fun sha256(text: String) = sha256(text.toByteArray())

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else (0 until length()).map { getInt(it) }
}
