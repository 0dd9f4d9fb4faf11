/*
 * Runs a JSON HTTP server on the loopback address with a port picked by the system, so start()
 * must run before apiUrl, telegramApiBase or fcmSendUrl are read. Each request is routed by path
 * to the api.php actions, the Telegram sendMessage handler or the FCM send handler. All requests
 * share one lock. Incidents, rows, settings, issued admin tokens and the Telegram and FCM logs
 * live only in memory for the life of the object. Tests read the sent Telegram and FCM bodies
 * through copies taken under that lock.
 */
package com.example.stubs

import com.example.data.model.CctvCamera
import com.example.data.model.HotlineContact
import com.example.data.model.ServerSettings
import com.example.data.model.WargaAnnouncement
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * A stand-in for the app's PHP backend (api.php?action=...), Telegram's Bot API sendMessage and
 * FCM's legacy HTTP send endpoint, on 127.0.0.1, for tests and the start command. Its state lives
 * in memory while it runs and starts from the same defaults as the app's models.
 *
 * Admin actions need a token this server issued through admin_login, taken from the query's
 * admin_token, the body's admin_token or "Authorization: Bearer". An unknown token (also the app's
 * own fallback "default-trusted-admin-session") is answered HTTP 401 with
 * {"success":false,"message":"..."}; the app's callers treat any non-2xx answer as a failed request.
 */
class SiagaStubServer {
    private val lock = Any()
    @Volatile private var server: HttpServer? = null

    private var adminPassword = "admin123"
    private val adminTokens = mutableSetOf<String>()
    private var nextIncidentId = 1L
    private var nextRowId = 1L

    // Newest first, like the backend's ORDER BY id DESC.
    private val incidents = mutableListOf<JSONObject>()
    private val respondersByIncident = mutableMapOf<String, MutableSet<String>>()
    private val cameras = CctvCamera.defaultCameras().map { cam ->
        cameraRow(cam.id, cam.name, cam.category, cam.streamUrl, cam.areaDescription)
    }.toMutableList()
    private val hotlines = HotlineContact.defaultHotlines().map { h ->
        // "role" carries the title and "name" the subtitle, as the app's save_hotline posts them.
        hotlineRow(h.id, h.name, h.roleDescription, h.phone, h.whatsapp, h.badge)
    }.toMutableList()
    private val announcements = WargaAnnouncement.defaultAnnouncements().map { a ->
        JSONObject().put("id", a.id).put("title", a.title).put("message", a.message).put("category", a.category)
            .put("author", a.author).put("created_at", a.createdAt).put("is_important", a.isImportant)
    }.toMutableList()
    private val settings = ServerSettings().let { s ->
        JSONObject().put("whatsapp_pos_ronda", s.whatsappPosRonda)
            .put("whatsapp_gateway_token", s.whatsappGatewayToken)
            .put("telegram_bot_token", s.telegramBotToken)
            .put("telegram_chat_id", s.telegramChatId)
            .put("iot_webhook_url", s.iotWebhookUrl)
            .put("fcm_server_key", s.fcmServerKey)
            .put("fcm_topic", s.fcmTopic)
    }

    private val telegramLog = mutableListOf<JSONObject>()
    private val fcmLog = mutableListOf<JSONObject>()
    private val fcmTokens = mutableListOf<String>()

    val telegramMessages: List<JSONObject> get() = synchronized(lock) { telegramLog.toList() }
    val fcmMessages: List<JSONObject> get() = synchronized(lock) { fcmLog.toList() }
    val registeredFcmTokens: List<String> get() = synchronized(lock) { fcmTokens.toList() }

    private val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "SiagaStubServer belum dijalankan" }.address.port}"
    val apiUrl: String get() = "$baseUrl/api.php"
    val telegramApiBase: String get() = "$baseUrl/telegram"
    val fcmSendUrl: String get() = "$baseUrl/fcm/send"

    fun start(): SiagaStubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        server = http
        return this
    }

    fun pointAppHere() {
        System.setProperty("siaga.api_url", apiUrl)
        System.setProperty("siaga.telegram_api_base", telegramApiBase)
        System.setProperty("siaga.fcm_send_url", fcmSendUrl)
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        // Answers are serialised under the lock too, since they share the live rows.
        val (code, answer) = synchronized(lock) {
            val (status, json) = try {
                route(ex)
            } catch (e: org.json.JSONException) {
                400 to fail("Body JSON tidak valid")
            } catch (e: Exception) {
                500 to fail("Kesalahan server: ${e.message}")
            }
            status to json.toString()
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        return when {
            path == "/api.php" -> api(ex, query(ex), body)
            path.startsWith("/telegram/bot") && path.endsWith("/sendMessage") ->
                telegram(path.removePrefix("/telegram/bot").removeSuffix("/sendMessage"), body)
            path == "/fcm/send" -> fcm(ex, body)
            else -> 404 to fail("Alamat tidak dikenal: $path")
        }
    }

    private fun api(ex: HttpExchange, query: Map<String, String>, body: JSONObject): Pair<Int, JSONObject> {
        val action = query["action"].orEmpty()
        if (action in ADMIN_ACTIONS && !hasIssuedToken(ex, query, body)) {
            return 401 to fail("Sesi admin tidak valid atau kedaluwarsa. Silakan login ulang.")
        }
        val id = body.opt("id")?.toString()?.trim().orEmpty()
        return when (action) {
            "live_public_alerts" -> 200 to ok()
                .put("active_alerts", JSONArray(incidents.filter { it.isActive() }))
                .put("cameras", JSONArray(cameras))
                .put("hotlines", JSONArray(hotlines))
                .put("announcements", JSONArray(announcements))
                .put("whatsapp_pos_ronda", settings.optString("whatsapp_pos_ronda"))
                // Residents get only the public settings; the tokens and the FCM key stay admin-only.
                .put("settings", JSONObject().put("whatsapp_pos_ronda", settings.optString("whatsapp_pos_ronda"))
                    .put("fcm_topic", settings.optString("fcm_topic")))
            "admin_login" -> {
                if (body.optString("username").trim() != "admin" || body.optString("password") != adminPassword) {
                    // No token key in a refusal: the app counts any admin_token/token key as success.
                    return 200 to JSONObject().put("success", false).put("message", "Username atau password admin salah.")
                }
                val token = UUID.randomUUID().toString()
                adminTokens.add(token)
                200 to ok().put("admin_token", token).put("username", "admin")
            }
            "admin_dashboard", "admin_live_poll" -> 200 to ok()
                .put("sos_logs", JSONArray(incidents))
                .put("cameras", JSONArray(cameras))
                .put("hotlines", JSONArray(hotlines))
                .put("announcements", JSONArray(announcements))
                .put("settings", settings)
            "trigger_sos" -> {
                val reporter = body.optString("reporter_name", body.optString("reporter")).trim()
                if (reporter.isBlank()) return 400 to fail("Nama pelapor wajib diisi.")
                val incidentId = (nextIncidentId++).toString()
                incidents.add(0, JSONObject()
                    .put("id", incidentId)
                    .put("category", body.optString("category", "🚨 Keamanan / Pencurian"))
                    .put("reporter_name", reporter)
                    .put("nearest_camera_id", body.optString("nearest_camera_id", body.optString("camera_id")))
                    .put("nearest_camera_name", body.optString("nearest_camera_name", body.optString("cameraName")))
                    .put("location_detail", body.optString("location_detail", body.optString("location")).trim())
                    .put("status", ACTIVE)
                    .put("created_at", body.optString("timestamp").ifBlank { now() })
                    .put("responder_count", 0))
                200 to ok().put("incident_id", incidentId).put("active_alerts", JSONArray(incidents.filter { it.isActive() }))
            }
            "respond_sos" -> {
                val incidentId = body.optString("incident_id").trim().ifBlank { id }
                val incident = incidents.firstOrNull { it.optString("id") == incidentId }
                    ?: return 404 to fail("Laporan darurat tidak ditemukan.")
                val device = body.optString("device_id").trim()
                if (device.isBlank()) return 400 to fail("device_id wajib diisi.")
                val devices = respondersByIncident.getOrPut(incidentId) { linkedSetOf() }.apply { add(device) }
                // The app pads its count with peers it learned of elsewhere, so a larger posted count wins.
                val count = maxOf(devices.size, body.optInt("responder_count"), incident.optInt("responder_count"))
                incident.put("responder_count", count)
                200 to ok().put("incident_id", incidentId).put("responder_count", count)
            }
            "update_sos_status" -> {
                val status = body.optString("status").trim()
                if (id.isBlank() || status.isBlank()) return 400 to fail("id dan status wajib diisi.")
                val reporter = body.optString("reporter_name", body.optString("reporter")).trim()
                // Repeated reports by one reporter are closed together, as the app does in its cache.
                val targets = incidents.filter {
                    it.optString("id") == id ||
                        (reporter.isNotBlank() && it.isActive() && it.optString("reporter_name").equals(reporter, ignoreCase = true))
                }
                if (targets.isEmpty()) return 404 to fail("Laporan darurat tidak ditemukan.")
                targets.forEach { it.put("status", status) }
                200 to ok().put("sos_logs", JSONArray(incidents))
            }
            "process_all_active_sos" -> {
                val status = body.optString("status").trim().ifBlank { "DIPROSES POS RONDA" }
                incidents.filter { it.isActive() }.forEach { it.put("status", status) }
                200 to ok().put("sos_logs", JSONArray(incidents))
            }
            "clear_resolved_sos" -> {
                incidents.removeAll { it.optString("status").trim().equals("SELESAI", ignoreCase = true) }
                200 to ok().put("sos_logs", JSONArray(incidents))
            }
            "save_camera" -> {
                if (id.isBlank()) return 400 to fail("ID kamera wajib diisi.")
                val row = cameraRow(
                    id,
                    body.optString("name").trim().ifBlank { id },
                    body.optString("category").ifBlank { CctvCamera.FILTER_RTRW },
                    body.optString("url").ifBlank { body.optString("stream_url") },
                    // An empty locationDesc is real data for the merapat row (no responders left).
                    body.optString("locationDesc", body.optString("description"))
                )
                upsert(cameras, row) { it.optString("id").equals(id, ignoreCase = true) }
                200 to ok().put("cameras", JSONArray(cameras))
            }
            "delete_camera" -> {
                cameras.removeAll { it.optString("id").equals(id, ignoreCase = true) }
                200 to ok().put("cameras", JSONArray(cameras))
            }
            "save_hotline" -> {
                val role = body.optString("role").trim()
                val name = body.optString("name").trim()
                val phone = body.optString("phone").trim()
                if ((role.isBlank() && name.isBlank()) || phone.isBlank()) return 400 to fail("Nama dan nomor telepon wajib diisi.")
                val wa = body.optString("wa").ifBlank { body.optString("whatsapp") }.trim()
                    .ifBlank { phone.replace(Regex("[^0-9]"), "") }
                val rowId = id.ifBlank { "hotline_srv_${nextRowId++}" }
                val row = hotlineRow(rowId, role, name, phone, wa, body.optString("badge").trim().ifBlank { "SIAGA 24 JAM" })
                upsert(hotlines, row) { it.optString("id") == rowId }
                200 to ok().put("hotlines", JSONArray(hotlines))
            }
            "delete_hotline" -> {
                hotlines.removeAll { it.optString("id") == id }
                200 to ok().put("hotlines", JSONArray(hotlines))
            }
            "save_announcement" -> {
                val title = body.optString("title").trim()
                val message = body.optString("message").trim()
                if (title.isBlank() || message.isBlank()) return 400 to fail("Judul dan isi pengumuman wajib diisi.")
                val rowId = id.ifBlank { "info_srv_${nextRowId++}" }
                val row = JSONObject().put("id", rowId).put("title", title).put("message", message)
                    .put("category", body.optString("category").trim().ifBlank { "Info Lingkungan" })
                    .put("author", body.optString("author").trim().ifBlank { "Pengurus RT/RW" })
                    .put("created_at", body.optString("created_at").trim().ifBlank { now() })
                    .put("is_important", body.optBoolean("is_important", true))
                val index = announcements.indexOfFirst { it.optString("id") == rowId }
                if (index >= 0) announcements[index] = row else announcements.add(0, row)
                200 to ok().put("announcements", JSONArray(announcements))
            }
            "delete_announcement" -> {
                announcements.removeAll { it.optString("id") == id }
                200 to ok().put("announcements", JSONArray(announcements))
            }
            "save_settings" -> {
                SETTING_KEYS.filter { body.has(it) }.forEach { settings.put(it, body.optString(it).trim()) }
                body.optString("new_admin_password").takeIf { it.isNotBlank() }?.let { adminPassword = it }
                200 to ok().put("settings", settings)
            }
            "register_fcm_token" -> {
                val token = body.optString("fcm_token", body.optString("token")).trim()
                if (token.isBlank()) return 400 to fail("Token FCM kosong.")
                if (token !in fcmTokens) fcmTokens.add(token)
                200 to ok()
            }
            else -> 400 to fail("Aksi tidak dikenal: $action")
        }
    }

    private fun telegram(botToken: String, body: JSONObject): Pair<Int, JSONObject> {
        // Any token that fits this pattern is accepted here, unlike the Telegram Bot API, which
        // accepts only the token of an existing bot.
        if (!BOT_TOKEN.matches(botToken)) {
            return 401 to JSONObject().put("ok", false).put("error_code", 401).put("description", "Unauthorized")
        }
        val chatId = body.opt("chat_id")?.toString()?.trim().orEmpty()
        // Any non-blank chat_id passes this check, unlike Telegram, which also rejects a chat the
        // bot cannot reach.
        if (chatId.isBlank()) {
            return 400 to JSONObject().put("ok", false).put("error_code", 400).put("description", "Bad Request: chat not found")
        }
        telegramLog.add(body)
        // The returned message has only message_id, date, a chat holding just its id, and text.
        // Telegram's Message also carries a chat type and sender details. Here message_id is
        // simply the count of logged messages, so the third message sent gets 3.
        val result = JSONObject().put("message_id", telegramLog.size).put("date", System.currentTimeMillis() / 1000)
            .put("chat", JSONObject().put("id", chatId)).put("text", body.optString("text"))
        return 200 to JSONObject().put("ok", true).put("result", result)
    }

    private fun fcm(ex: HttpExchange, body: JSONObject): Pair<Int, JSONObject> {
        val key = ex.requestHeaders.getFirst("Authorization").orEmpty().trim()
        // Any non-blank value after "key=" is accepted, unlike FCM, which checks the key against a
        // project's server key.
        if (!key.startsWith("key=") || key.removePrefix("key=").isBlank()) {
            return 401 to JSONObject().put("success", 0).put("failure", 1).put("error", "Unauthorized")
        }
        // Nothing is delivered and no target field is read. Every authorised request is logged and
        // reported as exactly one success with no failures, whereas FCM sends to devices and gives
        // one result per target.
        fcmLog.add(body)
        val messageId = "0:${System.currentTimeMillis()}%${fcmLog.size}"
        return 200 to JSONObject().put("multicast_id", System.nanoTime()).put("success", 1).put("failure", 0)
            .put("message_id", messageId).put("results", JSONArray().put(JSONObject().put("message_id", messageId)))
    }

    private fun hasIssuedToken(ex: HttpExchange, query: Map<String, String>, body: JSONObject): Boolean {
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().trim().removePrefix("Bearer ").trim()
        return listOf(query["admin_token"].orEmpty(), body.optString("admin_token"), bearer)
            .any { it.isNotBlank() && it in adminTokens }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }.associate { part ->
            val key = part.substringBefore('=')
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }

    private fun upsert(rows: MutableList<JSONObject>, row: JSONObject, sameRow: (JSONObject) -> Boolean) {
        val index = rows.indexOfFirst(sameRow)
        if (index >= 0) rows[index] = row else rows.add(row)
    }

    private fun cameraRow(id: String, name: String, category: String, url: String, desc: String) =
        JSONObject().put("id", id).put("name", name).put("category", category).put("url", url).put("stream_url", url)
            .put("locationDesc", desc).put("description", desc)

    private fun hotlineRow(id: String, role: String, name: String, phone: String, wa: String, badge: String) =
        JSONObject().put("id", id).put("role", role).put("name", name).put("phone", phone).put("wa", wa)
            .put("whatsapp", wa).put("badge", badge)

    private fun JSONObject.isActive() = optString("status").trim().equals(ACTIVE, ignoreCase = true)

    private fun ok() = JSONObject().put("success", true)

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    private fun now() = SimpleDateFormat("dd MMM yyyy, HH:mm:ss 'WIB'", Locale.forLanguageTag("id-ID")).format(Date())

    private companion object {
        const val ACTIVE = "DARURAT AKTIF"
        val BOT_TOKEN = Regex("""\d+:[A-Za-z0-9_-]{20,}""")
        val ADMIN_ACTIONS = setOf(
            "admin_dashboard", "admin_live_poll", "update_sos_status", "process_all_active_sos", "clear_resolved_sos",
            "save_camera", "delete_camera", "save_hotline", "delete_hotline", "save_announcement",
            "delete_announcement", "save_settings"
        )
        val SETTING_KEYS = listOf(
            "whatsapp_pos_ronda", "whatsapp_gateway_token", "telegram_bot_token", "telegram_chat_id",
            "iot_webhook_url", "fcm_server_key", "fcm_topic"
        )
    }
}
