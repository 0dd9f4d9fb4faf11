package com.example.data.network

import android.content.SharedPreferences
import com.example.data.model.CctvCamera
import com.example.data.model.HotlineContact
import com.example.data.model.ServerSettings
import com.example.data.model.SosIncident
import com.example.data.model.WargaAnnouncement
import org.json.JSONArray
import org.json.JSONObject

class SiagaRepository(private val prefs: SharedPreferences) {

    private fun parseCamerasArray(array: JSONArray?): List<CctvCamera> {
        // An empty result makes getCachedCameras fall back to the default cameras.
        if (array == null || array.length() == 0) return emptyList()
        val list = mutableListOf<CctvCamera>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // The id may be numeric, so it is taken through toString. A blank id falls back to
            // "camera_id", and an entry with neither is dropped.
            val id = obj.opt("id")?.toString()?.trim().orEmpty().ifBlank { obj.optString("camera_id", "").trim() }
            if (id.isBlank()) continue
            val category = obj.optString("category", "Pemukiman RT/RW")
            // Entries with a "__siaga_" id prefix or the "__SYSTEM_SYNC__" category are never
            // shown as cameras.
            if (id.startsWith("__siaga_", ignoreCase = true) || category.equals("__SYSTEM_SYNC__", ignoreCase = true)) continue
            val name = obj.optString("name", obj.optString("title", id))
            val url = obj.optString("url", obj.optString("stream_url", "https://media.warga.example/live/play.html?id=$id"))
            val desc = obj.optString("locationDesc", obj.optString("description", obj.optString("area_description", "")))
            
            list.add(CctvCamera(id, name, url, category, desc))
        }
        return list
    }

    private fun parseHotlinesArray(array: JSONArray?): List<HotlineContact> {
        if (array == null || array.length() == 0) return emptyList()
        val list = mutableListOf<HotlineContact>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // The fallback id depends on array position, for example "hotline_2" for the third
            // entry, so it changes if the server reorders the list.
            val id = obj.opt("id")?.toString()?.takeIf { it.isNotBlank() } ?: "hotline_$i"
            val rawRole = obj.optString("role", "").trim()
            val rawName = obj.optString("name", "").trim()
            
            val displayTitle = rawRole.ifBlank { rawName }
            // The name becomes the subtitle only when both role and name are set and they differ.
            // Otherwise the description or the default text is used.
            val displaySubtitle = if (rawRole.isNotBlank() && rawName.isNotBlank() && rawRole != rawName) {
                rawName
            } else {
                obj.optString("description", "Layanan Siaga 24 Jam")
            }
            // Entries with neither role nor name are dropped.
            if (displayTitle.isBlank()) continue
            val phone = obj.optString("phone", obj.optString("tel", ""))
            // With no WhatsApp field, the phone is reduced to digits, for example "(021) 555-0100"
            // becomes "0215550100".
            val wa = obj.optString("wa", obj.optString("whatsapp", phone.replace("[^0-9]".toRegex(), "")))
            val badge = obj.optString("badge", "SIAGA 24 JAM")
            list.add(HotlineContact(id, displayTitle, displaySubtitle, phone, wa, badge))
        }
        return list
    }

    private fun parseSettingsObject(obj: JSONObject?): ServerSettings? {
        if (obj == null) return null
        // Missing keys keep the cached value. This calls getCachedSettings, which relies on
        // memSettings being seeded before it parses.
        val cached = getCachedSettings()
        // A blank value also falls back to the cached one. The token fields below accept an
        // explicit empty string as an override.
        val posRonda = obj.optString("whatsapp_pos_ronda", cached.whatsappPosRonda).takeIf { it.isNotBlank() } ?: cached.whatsappPosRonda
        
        return ServerSettings(
            whatsappPosRonda = posRonda,
            whatsappGatewayToken = obj.optString("whatsapp_gateway_token", cached.whatsappGatewayToken),
            telegramBotToken = obj.optString("telegram_bot_token", cached.telegramBotToken),
            telegramChatId = obj.optString("telegram_chat_id", cached.telegramChatId),
            iotWebhookUrl = obj.optString("iot_webhook_url", cached.iotWebhookUrl),
            fcmServerKey = obj.optString("fcm_server_key", cached.fcmServerKey),
            fcmTopic = obj.optString("fcm_topic", cached.fcmTopic).takeIf { it.isNotBlank() } ?: cached.fcmTopic,
            ""
        )
    }

    fun getCachedCameras(): List<CctvCamera> {
        // Baca memori paling cepat di RAM jika sudah pernah dimuat
        val mem = memCameras
        // An empty cached list counts as not loaded, so prefs are read again on every call until a
        // non-empty list exists.
        if (!mem.isNullOrEmpty()) return mem

        val json = prefs.getString(KEY_CACHED_CAMERAS, null)
        if (!json.isNullOrBlank()) {
            // A corrupt stored string yields null here and falls through to the defaults.
            val list = runCatching { parseCamerasArray(JSONArray(json)) }.getOrNull()
            if (!list.isNullOrEmpty()) {
                memCameras = list
                return list
            }
        }
        val defaults = CctvCamera.defaultCameras()
        memCameras = defaults
        return defaults
    }

    private fun saveCachedCameras(cameras: List<CctvCamera>) {
        // Equal contents skip both the memory update and the prefs write.
        if (cameras == memCameras) return
        memCameras = cameras
        val arr = JSONArray()
        cameras.forEach { cam ->
            val o = JSONObject()
            o.put("id", cam.id)
            o.put("name", cam.name)
            o.put("url", cam.streamUrl)
            o.put("category", cam.category)
            o.put("locationDesc", cam.areaDescription)
            arr.put(o)
        }
        writeStringPrefIfChanged(KEY_CACHED_CAMERAS, arr.toString())
    }

    fun getCachedHotlines(): List<HotlineContact> {
        val mem = memHotlines
        if (!mem.isNullOrEmpty()) return mem

        val json = prefs.getString(KEY_CACHED_HOTLINES, null)
        if (!json.isNullOrBlank()) {
            val list = runCatching { parseHotlinesArray(JSONArray(json)) }.getOrNull()
            if (!list.isNullOrEmpty()) {
                memHotlines = list
                return list
            }
        }
        val defaults = HotlineContact.defaultHotlines()
        memHotlines = defaults
        return defaults
    }

    private fun saveCachedHotlines(hotlines: List<HotlineContact>) {
        if (hotlines == memHotlines) return
        memHotlines = hotlines
        val arr = JSONArray()
        hotlines.forEach { h ->
            val o = JSONObject()
            o.put("id", h.id)
            // Title is stored under "role" and subtitle under "name", so parseHotlinesArray reads
            // the title back from "role" and the subtitle from "name".
            o.put("role", h.name)
            o.put("name", h.roleDescription)
            o.put("phone", h.phone)
            o.put("wa", h.whatsapp)
            o.put("badge", h.badge)
            arr.put(o)
        }
        writeStringPrefIfChanged(KEY_CACHED_HOTLINES, arr.toString())
    }

    fun getCachedSettings(): ServerSettings {
        val mem = memSettings
        if (mem != null) return mem

        val json = prefs.getString(KEY_CACHED_SETTINGS, null)
        if (!json.isNullOrBlank()) {
            // parseSettingsObject falls back to the cached settings; seed defaults so it does not recurse back here
            memSettings = ServerSettings()
            val s = runCatching { parseSettingsObject(JSONObject(json)) }.getOrNull()
            if (s != null) {
                memSettings = s
                return s
            }
        }
        val defaults = ServerSettings()
        memSettings = defaults
        return defaults
    }

    private fun saveCachedSettings(settings: ServerSettings) {
        if (settings == memSettings) return
        memSettings = settings
        val o = JSONObject()
        o.put("whatsapp_pos_ronda", settings.whatsappPosRonda)
        o.put("whatsapp_gateway_token", settings.whatsappGatewayToken)
        o.put("telegram_bot_token", settings.telegramBotToken)
        o.put("telegram_chat_id", settings.telegramChatId)
        o.put("iot_webhook_url", settings.iotWebhookUrl)
        o.put("fcm_server_key", settings.fcmServerKey)
        o.put("fcm_topic", settings.fcmTopic)
        writeStringPrefIfChanged(KEY_CACHED_SETTINGS, o.toString())
    }

    fun getCachedIncidents(): List<SosIncident> {
        val mem = memIncidents
        // Unlike cameras and hotlines, an empty incident list is cached and returned as is.
        if (mem != null) return mem

        val json = prefs.getString(KEY_CACHED_INCIDENTS, null)
        if (!json.isNullOrBlank()) {
            val list = runCatching { parseIncidentsArray(JSONArray(json)) }.getOrNull()
            
            if (list != null) {
                // Capped at 30 on read as well as on save, so a longer stored array is trimmed in
                // memory.
                val bounded = list.take(30)
                memIncidents = bounded
                return bounded
            }
        }
        val fallback = emptyList<SosIncident>()
        memIncidents = fallback
        return fallback
    }

    internal fun saveCachedIncidents(incidents: List<SosIncident>) {
        val bounded = incidents.take(30)
        // Compared after the 30-item cap, so inputs that differ only beyond the first 30 write
        // nothing.
        if (bounded == memIncidents) return
        memIncidents = bounded
        val arr = JSONArray()
        bounded.forEach { inc ->
            val o = JSONObject()
            o.put("id", inc.id)
            o.put("category", inc.category)
            o.put("reporter_name", inc.reporterName)
            o.put("nearest_camera_id", inc.nearestCameraId)
            o.put("nearest_camera_name", inc.nearestCameraName)
            o.put("location_detail", inc.locationDetail)
            o.put("status", inc.status)
            o.put("created_at", inc.createdAt)
            o.put("responder_count", inc.responderCount)
            arr.put(o)
        }
        writeStringPrefIfChanged(KEY_CACHED_INCIDENTS, arr.toString())
    }

    /**
     * Parser JSON untuk mendekode dan memuat array format pesan berita / announcement warga.
     */
    private fun parseAnnouncementsArray(array: JSONArray?): List<WargaAnnouncement> {
        if (array == null || array.length() == 0) return emptyList()
        val list = mutableListOf<WargaAnnouncement>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.opt("id")?.toString()?.takeIf { it.isNotBlank() } ?: "info_$i"
            val title = obj.optString("title", obj.optString("judul", "")).trim()
            val message = obj.optString("message", obj.optString("isi", obj.optString("content", ""))).trim()
            // Entries with neither title nor message are dropped. A missing title alone gets a
            // default.
            if (title.isBlank() && message.isBlank()) continue

            list.add(WargaAnnouncement(
                id = id,
                title = title.ifBlank { "Info Warga RT/RW" },
                message = message,
                category = obj.optString("category", "Info Lingkungan"),
                author = obj.optString("author", "Pengurus RT/RW"),
                createdAt = obj.optString("created_at", obj.optString("timestamp", "Hari ini")),
                isImportant = obj.optBoolean("is_important", true)
            ))
        }
        return list
    }

    /**
     * Mengambil dan mendekode berita lokal agar dapat dipakai sebagai cadangan bila offline saat
     * warga membuka tab berita pengumuman.
     */
    fun getCachedAnnouncements(): List<WargaAnnouncement> {
        val mem = memAnnouncements
        if (mem != null) return mem

        val json = prefs.getString(KEY_CACHED_ANNOUNCEMENTS, null)
        // A blank string reaches JSONArray and fails, which falls through to the defaults. A
        // stored "[]" parses to an empty list and is kept instead of the defaults.
        if (json != null) {
            val parsed = runCatching { parseAnnouncementsArray(org.json.JSONArray(json)) }.getOrNull()
            if (parsed != null) {
                memAnnouncements = parsed
                return parsed
            }
        }
        val defaults = WargaAnnouncement.defaultAnnouncements()
        memAnnouncements = defaults
        return defaults
    }

    internal fun saveCachedAnnouncements(announcements: List<WargaAnnouncement>) {
        if (announcements == memAnnouncements) return
        memAnnouncements = announcements
        val arr = org.json.JSONArray()
        announcements.forEach { ann ->
            val o = org.json.JSONObject()
            o.put("id", ann.id)
            o.put("title", ann.title)
            o.put("message", ann.message)
            o.put("category", ann.category)
            o.put("author", ann.author)
            o.put("created_at", ann.createdAt)
            o.put("is_important", ann.isImportant)
            arr.put(o)
        }
        writeStringPrefIfChanged(KEY_CACHED_ANNOUNCEMENTS, arr.toString())
    }


    companion object {
        private const val KEY_CACHED_CAMERAS = "cached_cameras_json"
        private const val KEY_CACHED_HOTLINES = "cached_hotlines_json"
        private const val KEY_CACHED_SETTINGS = "cached_settings_json"
        private const val KEY_CACHED_INCIDENTS = "cached_incidents_json"
        private const val KEY_CACHED_ANNOUNCEMENTS = "cached_announcements_json"

        /**
         * These caches live in the companion, so every instance shares them regardless of which
         * SharedPreferences it was given.
         */
        @Volatile
        private var memCameras: List<CctvCamera>? = null

        @Volatile
        private var memHotlines: List<HotlineContact>? = null

        @Volatile
        private var memSettings: ServerSettings? = null

        @Volatile
        private var memIncidents: List<SosIncident>? = null

        @Volatile
        private var memAnnouncements: List<WargaAnnouncement>? = null

        // Marker for foreground polling coordination
        @Volatile
        var lastForegroundPollTimestampMs: Long = 0L

        // Foreground polling counts as active when the last poll was under 3.5 s ago
        val isForegroundActivelyPolling: Boolean
            get() = (System.currentTimeMillis() - lastForegroundPollTimestampMs) < 3500L
    }
}
