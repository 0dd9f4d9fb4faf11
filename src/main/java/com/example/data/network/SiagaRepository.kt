package com.example.data.network

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.example.data.model.CctvCamera
import com.example.data.model.HotlineContact
import com.example.data.model.PublicPollResponse
import com.example.data.model.ServerSettings
import com.example.data.model.SosIncident
import com.example.data.model.WargaAnnouncement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit

class SiagaRepository(private val context: Context) {
    companion object {
        const val BASE_API_URL = "https://siaga.example/api.php"
        const val DEFAULT_ADMIN_TOKEN = "default-trusted-admin-session"

        // Keys for SharedPreferences
        private const val PREFS_NAME = "siaga_warga_persistent_prefs"
        private const val KEY_LOCAL_INCIDENTS = "cached_incidents_json"
        private const val KEY_LOCAL_CAMERAS = "cached_cameras_json"
        private const val KEY_LOCAL_SETTINGS = "cached_settings_json"
        private const val KEY_LOCAL_ANNOUNCEMENTS = "cached_announcements_json"
        private const val KEY_LOCAL_HOTLINES = "cached_hotlines_json"
        private const val KEY_ADMIN_LOGGED_IN = "admin_logged_in"
        private const val KEY_ADMIN_TOKEN = "admin_token"
        private const val KEY_ADMIN_USERNAME = "admin_username"
        private const val KEY_BACKGROUND_SYNC_TOKEN = "background_sync_token"
        private const val KEY_RESPONDED_INCIDENT_IDS = "responded_incident_ids_set"
        private const val KEY_UNIQUE_DEVICE_HASH = "unique_device_short_hash"
        private const val KEY_LOCAL_RESPONDERS_MAP = "cached_sos_responders_map_json"
        private const val KEY_LOCAL_RESPONDERS_DEVICE_SETS = "cached_sos_responders_device_sets_json"

        // Shared lock for read-modify-write of process-wide cached state.
        private val merapatLock = Any()

        private const val MAX_CACHED_INCIDENTS = 30

        // Dedicated camera_id markers for "virtual" rows carried in the standard `cameras` array.
        private const val SYNC_MERAPAT_CAMERA_ID = "__siaga_merapat__"
        private const val SYNC_ANNOUNCEMENT_CAMERA_ID = "__siaga_info_rtrw__"

        // Process-wide in-memory cache, shared by all repository instances.
        @Volatile private var memIncidents: List<SosIncident>? = null
        @Volatile private var memCameras: List<CctvCamera>? = null
        @Volatile private var memAnnouncements: List<WargaAnnouncement>? = null
        @Volatile private var memHotlines: List<HotlineContact>? = null
        @Volatile private var memSettings: ServerSettings? = null
        @Volatile private var memRespondedKeys: Set<String>? = null
        @Volatile private var memResponderDeviceSets: Map<String, Set<String>>? = null
        @Volatile private var memDeviceHash: String? = null

        // Epoch time (ms) of the last foreground poll.
        @Volatile var lastForegroundPollTimestampMs: Long = 0L

        // Returns true when the foreground poll ran within the last 3500 ms.
        fun isForegroundActivelyPolling(): Boolean =
            System.currentTimeMillis() - lastForegroundPollTimestampMs < 3500L

        private val sharedHttpClient = OkHttpClient.Builder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(7, TimeUnit.SECONDS)
            .writeTimeout(7, TimeUnit.SECONDS)
            .build()
    }

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val httpClient: OkHttpClient = sharedHttpClient
    private val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    @Synchronized
    private fun writeStringPrefIfChanged(key: String, newValue: String) {
        if (prefs.getString(key, null) != newValue) {
            prefs.edit().putString(key, newValue).apply()
        }
    }

    // ===============================================
    // DEVICE HASH ANONYMITY CACHE
    // ===============================================

    fun getDeviceShortHash(): String {
        memDeviceHash?.takeIf { it.isNotBlank() }?.let { return it }
        return synchronized(merapatLock) {
            val currentHash = memDeviceHash
            if (!currentHash.isNullOrBlank()) return currentHash

            val cachedHash = prefs.getString(KEY_UNIQUE_DEVICE_HASH, null)
            if (!cachedHash.isNullOrBlank()) {
                memDeviceHash = cachedHash
                return cachedHash
            }

            // Read Android ID
            val deviceId = try {
                Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Throwable) {
                null
            } ?: ""
            val baseStr = if (deviceId.isBlank() || deviceId == "9774d56d682e549c") {
                // If empty or emulator default, generate random backup identifier and save it
                UUID.randomUUID().toString()
            } else {
                deviceId
            }

            // Generate hex short hash, fixed to 6 characters
            val rawHex = Math.abs(baseStr.hashCode()).toString(16)
            val fixedHash = rawHex.padStart(6, '0').take(6)

            prefs.edit().putString(KEY_UNIQUE_DEVICE_HASH, fixedHash).apply()
            memDeviceHash = fixedHash
            fixedHash
        }
    }

    // ===============================================
    // ADMIN LOGIN MANAGEMENT
    // ===============================================

    fun isAdminLoggedIn(): Boolean = prefs.getBoolean(KEY_ADMIN_LOGGED_IN, false)

    fun getAdminToken(): String {
        // Return saved token, or the default fallback token.
        return prefs.getString(KEY_ADMIN_TOKEN, DEFAULT_ADMIN_TOKEN) ?: DEFAULT_ADMIN_TOKEN
    }

    fun getAdminUsername(): String = prefs.getString(KEY_ADMIN_USERNAME, "admin") ?: "admin"

    fun saveAdminSession(token: String, username: String) {
        val safeToken = if (token.isBlank()) DEFAULT_ADMIN_TOKEN else token
        prefs.edit()
            .putBoolean(KEY_ADMIN_LOGGED_IN, true)
            .putString(KEY_ADMIN_TOKEN, safeToken)
            .putString(KEY_BACKGROUND_SYNC_TOKEN, safeToken)
            .putString(KEY_ADMIN_USERNAME, username.ifBlank { "admin" })
            .apply()
    }

    fun clearAdminSession() {
        prefs.edit()
            .putBoolean(KEY_ADMIN_LOGGED_IN, false)
            .remove(KEY_ADMIN_TOKEN)
            .apply()
    }

    private fun encodedAdminToken(): String = URLEncoder.encode(getAdminToken(), "UTF-8")

    private fun ensureBackgroundSyncToken(): String {
        val adminToken = prefs.getString(KEY_ADMIN_TOKEN, null)
        if (!adminToken.isNullOrBlank()) {
            return adminToken
        }

        val existing = prefs.getString(KEY_BACKGROUND_SYNC_TOKEN, null)
        if (!existing.isNullOrBlank()) return existing

        return try {
            val bodyJson = JSONObject().apply {
                put("username", "admin")
                put("password", getSavedAdminPassword())
            }

            val request = Request.Builder()
                .url("$BASE_API_URL?action=admin_login")
                .header("Cache-Control", "no-store")
                .post(bodyJson.toString().toRequestBody(jsonMediaType))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                if (response.isSuccessful && bodyText.isNotBlank()) {
                    val root = JSONObject(bodyText)
                    val token = root.optString("admin_token", root.optString("token", "")).trim()
                    if (token.isNotBlank()) {
                        writeStringPrefIfChanged(KEY_BACKGROUND_SYNC_TOKEN, token)
                        return token
                    }
                }
            }
            DEFAULT_ADMIN_TOKEN
        } catch (e: Throwable) {
            // Any failure falls back to the default token.
            DEFAULT_ADMIN_TOKEN
        }
    }

    // ===============================================
    // REMOTE API CORE INTERFACING (LIVE ausfuhren)
    // ===============================================

    suspend fun fetchLivePublicAlerts(): PublicPollResponse = withContext(Dispatchers.IO) {
        val requestUrl = "$BASE_API_URL?action=live_public_alerts&_t=${System.currentTimeMillis()}"

        val request = Request.Builder()
            .url(requestUrl)
            .header("Cache-Control", "no-store, no-cache, must-revalidate")
            .header("Pragma", "no-cache")
            .get()
            .build()

        try {
            httpClient.newCall(request).execute().use { response ->
                val jsonString = response.body?.string().orEmpty()
                if (response.isSuccessful && jsonString.isNotBlank()) {
                    val root = JSONObject(jsonString)

                    // Extract list of active alerts
                    val incidentsArray = root.optJSONArray("active_alerts")
                        ?: root.optJSONArray("sos_logs")
                        ?: root.optJSONArray("sos_incidents")
                    val camerasArray = root.optJSONArray("cameras")

                    extractSystemSyncFromCamerasArray(camerasArray)

                    val cameras = parseCamerasArray(camerasArray)
                    val hotlines = parseHotlinesArray(root.optJSONArray("hotlines"))

                    // Extract announcements
                    val announcementsArray = root.optJSONArray("announcements")
                        ?: root.optJSONArray("info_warga")
                    val announcements = parseAnnouncementsArray(announcementsArray)

                    // Extract top-level settings, falling back to namespaced settings
                    val settingsObj = root.optJSONObject("settings")
                    val waPhone = root.optString("whatsapp_pos_ronda", settingsObj?.optString("whatsapp_pos_ronda") ?: "")
                        .replace("[^0-9]".toRegex(), "")
                        .let { if (it.isBlank()) getCachedSettings().whatsappPosRonda else it }

                    // Persist locally as fallback if non-empty
                    if (cameras.isNotEmpty()) saveCachedCameras(cameras)
                    if (hotlines.isNotEmpty()) saveCachedHotlines(hotlines)
                    if (announcements.isNotEmpty()) saveCachedAnnouncements(announcements)

                    val parsedIncidents = parseIncidentsArray(incidentsArray)

                    // Keep only incidents that are still active emergencies
                    val verifiedActiveIncidents = parsedIncidents.filter { incident -> incident.isDaruratAktif() }

                    // Synchronize local disk memory cache to reflect active database realities
                    syncLocalCacheWithServerActiveAlerts(verifiedActiveIncidents)

                    return@withContext PublicPollResponse(
                        activeIncidents = verifiedActiveIncidents,
                        cameras = if (cameras.isNotEmpty()) cameras else getCachedCameras(),
                        hotlines = if (hotlines.isNotEmpty()) hotlines else getCachedHotlines(),
                        announcements = if (announcements.isNotEmpty()) announcements else getCachedAnnouncements(),
                        whatsappPosRonda = waPhone,
                        isOnline = true
                    )
                }
            }
        } catch (e: Exception) {
            // Fallthrough to offline fallback block
        }

        // Offline Fall-back State
        val fallbackIncidents = getCachedIncidents().filter { incident -> incident.isDaruratAktif() }
        return@withContext PublicPollResponse(
            activeIncidents = fallbackIncidents,
            cameras = getCachedCameras(),
            hotlines = getCachedHotlines(),
            announcements = getCachedAnnouncements(),
            whatsappPosRonda = getCachedSettings().whatsappPosRonda,
            isOnline = false
        )
    }

}
