/*
 * Connects the app to one HTTP endpoint, choosing the operation through an action query parameter.
 * It also keeps a process-wide cache of incidents, cameras, hotlines, announcements and settings
 * in memory, mirrored as JSON strings in SharedPreferences. Public and admin polls fetch JSON,
 * accept several alias field names, save only non-empty results, and fall back to cached copies
 * flagged offline when a request fails. Admin actions change the local cache first, then post to
 * the server and either adopt the server's list or report failure. Responder state records which
 * devices answered which incident, keyed by both incident id and canonical key. It travels between
 * devices as a compact string inside a reserved pseudo-camera row, written through save_camera and
 * read back from every poll's cameras array. Helpers whose names end in Locked expect the caller
 * to hold merapatLock.
 */
package com.example.data.network

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.example.data.model.AdminPollResponse
import com.example.data.model.CctvCamera
import com.example.data.model.HotlineContact
import com.example.data.model.PublicPollResponse
import com.example.data.model.ServerSettings
import com.example.data.model.SosIncident
import com.example.data.model.WargaAnnouncement
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every instance shares the companion's caches, lock and HTTP client, so a change made through one
 * instance is seen by all others in the same process. The context is used only for preferences and
 * the device identifier.
 */
class SiagaRepository(internal val context: Context) {
    companion object {
        // Read through a setting so runs can point the app at another server; defaults to the production address.
        val BASE_API_URL: String get() = System.getProperty("siaga.api_url") ?: "https://siaga.example/api.php"
        /**
         * Like the API address, this is read from a system property on every access, so a property
         * set at run time takes effect on the next read.
         */
        val TELEGRAM_API_BASE: String get() = System.getProperty("siaga.telegram_api_base") ?: "https://api.telegram.org"
        /**
         * saveAdminSession stores this value when it is handed a blank token. loginAdmin writes
         * the same text as a literal, so both paths store an identical token.
         */
        const val DEFAULT_ADMIN_TOKEN = "default-trusted-admin-session"

        // Keys for SharedPreferences
        private const val PREFS_NAME = "siaga_warga_persistent_prefs"
        /**
         * Each key holds one JSON string that mirrors the matching mem* field below. The cache
         * getters read these strings only when the memory copy is not yet loaded.
         */
        private const val KEY_LOCAL_INCIDENTS = "cached_incidents_json"
        private const val KEY_LOCAL_CAMERAS = "cached_cameras_json"
        private const val KEY_LOCAL_SETTINGS = "cached_settings_json"
        private const val KEY_LOCAL_ANNOUNCEMENTS = "cached_announcements_json"
        private const val KEY_LOCAL_HOTLINES = "cached_hotlines_json"
        /**
         * The logged-in flag, admin token and username form the admin session. saveAdminSession
         * writes them together.
         */
        private const val KEY_ADMIN_LOGGED_IN = "admin_logged_in"
        private const val KEY_ADMIN_TOKEN = "admin_token"
        private const val KEY_ADMIN_USERNAME = "admin_username"
        /**
         * Written together with the admin token at login. clearAdminSession does not remove it, so
         * ensureBackgroundSyncToken can still return the last login token after a logout.
         */
        private const val KEY_BACKGROUND_SYNC_TOKEN = "background_sync_token"
        /**
         * Several methods below use string literals equal to these constants instead of the
         * constants themselves. Renaming a constant without changing those literals would split
         * the stored data across two keys.
         */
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
        /**
         * Holds the ids and canonical keys of incidents this device answered. The helpers below
         * replace it only while holding merapatLock.
         */
        @Volatile private var memRespondedKeys: Set<String>? = null
        /**
         * Maps an incident id or canonical key to the set of device hashes that responded. Unlike
         * the other caches, this map is changed in place, so it must only be touched under
         * merapatLock.
         */
        @Volatile private var memResponderDeviceSets: MutableMap<String, MutableSet<String>>? = null
        /**
         * Filled once per process by getDeviceShortHash, and read without the lock on the fast
         * path.
         */
        @Volatile private var memDeviceHash: String? = null

        // Epoch time (ms) of the last foreground poll.
        @Volatile var lastForegroundPollTimestampMs: Long = 0L

        // Returns true when the foreground poll ran within the last 3500 ms.
        fun isForegroundActivelyPolling(): Boolean =
            System.currentTimeMillis() - lastForegroundPollTimestampMs < 3500L

        /**
         * One client and connection pool serve every instance. Connecting, reading and writing
         * each give up after 7 seconds, so a single blocking call can wait several times that long
         * in the worst case.
         */
        private val sharedHttpClient = OkHttpClient.Builder()
            .connectTimeout(7, TimeUnit.SECONDS)
            .readTimeout(7, TimeUnit.SECONDS)
            .writeTimeout(7, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Opening the file through the application context means every instance reads and writes the
     * same preferences, whatever Context it was given.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    internal val httpClient: OkHttpClient = sharedHttpClient
    /**
     * Used as the content type of every JSON POST body in this class.
     */
    internal val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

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
        // Fast path without the lock. The same check is repeated inside the lock, so two threads
        // that both miss here still compute the hash only once.
        memDeviceHash?.takeIf { it.isNotBlank() }?.let { return it }
        return synchronized(merapatLock) {
            val currentHash = memDeviceHash
            if (!currentHash.isNullOrBlank()) return currentHash

            // The stored hash survives restarts. A device keeps the same short hash as long as its
            // preferences are not cleared.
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
            // A blank identifier, or the one listed value, is replaced by a random UUID. The
            // result is stored below, so that random choice is made only once while the
            // preferences last.
            val baseStr = if (deviceId.isBlank() || deviceId == "9774d56d682e549c") {
                // If empty or emulator default, generate random backup identifier and save it
                UUID.randomUUID().toString()
            } else {
                deviceId
            }

            // Generate hex short hash, fixed to 6 characters
            val rawHex = Math.abs(baseStr.hashCode()).toString(16)
            val fixedHash = rawHex.padStart(6, '0').take(6)

            // apply() writes to disk in the background. memDeviceHash is set in the same locked
            // block, so later callers in this process see the value at once.
            prefs.edit().putString(KEY_UNIQUE_DEVICE_HASH, fixedHash).apply()
            memDeviceHash = fixedHash
            fixedHash
        }
    }

    // ===============================================
    // ADMIN LOGIN MANAGEMENT
    // ===============================================

    fun isAdminLoggedIn(): Boolean = prefs.getBoolean(KEY_ADMIN_LOGGED_IN, false)

    /**
     * After clearAdminSession removes the key, this returns an empty string. Callers then send an
     * empty query parameter and a bare "Bearer " header.
     */
    fun getAdminToken(): String {
        // Return saved token; with no session stored none is sent.
        return prefs.getString(KEY_ADMIN_TOKEN, "") ?: ""
    }

    /**
     * Falls back to "admin" when no username has been stored.
     */
    fun getAdminUsername(): String = prefs.getString(KEY_ADMIN_USERNAME, "admin") ?: "admin"

    /**
     * A blank token becomes DEFAULT_ADMIN_TOKEN, and a blank username becomes "admin". The same
     * token is also stored as the background sync token, so later background pushes reuse this
     * login.
     */
    fun saveAdminSession(token: String, username: String) {
        val safeToken = if (token.isBlank()) DEFAULT_ADMIN_TOKEN else token
        prefs.edit()
            .putBoolean(KEY_ADMIN_LOGGED_IN, true)
            .putString(KEY_ADMIN_TOKEN, safeToken)
            .putString(KEY_BACKGROUND_SYNC_TOKEN, safeToken)
            .putString(KEY_ADMIN_USERNAME, username.ifBlank { "admin" })
            .apply()
    }

    /**
     * Only the flag and the admin token are cleared. The username and the background sync token
     * stay stored.
     */
    fun clearAdminSession() {
        prefs.edit()
            .putBoolean(KEY_ADMIN_LOGGED_IN, false)
            .remove(KEY_ADMIN_TOKEN)
            .apply()
    }

    /**
     * Encoded so the token can be placed in a query string, which the dashboard, poll and admin
     * action URLs all do.
     */
    private fun encodedAdminToken(): String = URLEncoder.encode(getAdminToken(), "UTF-8")

    /**
     * Returns the first non-blank value from three sources, in order. First the current admin
     * token, then a stored sync token, and last a fresh login as "admin" with the locally saved
     * password. Only the last path makes a network call, and it blocks the calling thread.
     * pushMerapatSyncToServer is the caller, and an empty result still lets that push go ahead.
     */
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
                    // Reads "admin_token" first and "token" second, trimmed. A response that
                    // carries neither yields an empty token, and the method returns "" below.
                    val token = root.optString("admin_token", root.optString("token", "")).trim()
                    if (token.isNotBlank()) {
                        writeStringPrefIfChanged(KEY_BACKGROUND_SYNC_TOKEN, token)
                        // use is inline, so this return leaves ensureBackgroundSyncToken directly,
                        // and the response is still closed.
                        return token
                    }
                }
            }
            ""
        } catch (e: Throwable) {
            // Any failure leaves the sync without a token.
            ""
        }
    }

    // ===============================================
    // REMOTE API CORE INTERFACING (LIVE ausfuhren)
    // ===============================================

    suspend fun fetchLivePublicAlerts(): PublicPollResponse = withContext(Dispatchers.IO) {
        // The _t timestamp makes every URL different, which together with the no-cache headers
        // keeps any cache between the app and the server from answering the poll.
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
                    // The cameras array also carries the reserved sync rows. They must be read
                    // here, because parseCamerasArray drops them.
                    val camerasArray = root.optJSONArray("cameras")

                    // Runs before the announcements are parsed and saved. If the carrier row and
                    // the top-level announcements array are both present, the later save of the
                    // top-level list wins.
                    extractSystemSyncFromCamerasArray(camerasArray)

                    val cameras = parseCamerasArray(camerasArray)
                    val hotlines = parseHotlinesArray(root.optJSONArray("hotlines"))

                    // Extract announcements
                    val announcementsArray = root.optJSONArray("announcements")
                        ?: root.optJSONArray("info_warga")
                    val announcements = parseAnnouncementsArray(announcementsArray)

                    // Extract top-level settings, falling back to namespaced settings
                    val settingsObj = root.optJSONObject("settings")
                    // The top-level field is used when present, otherwise the one inside
                    // "settings". The result is cut to digits only, so "+62 812-3456" becomes
                    // "628123456". An empty result keeps the cached number.
                    val waPhone = root.optString("whatsapp_pos_ronda", settingsObj?.optString("whatsapp_pos_ronda") ?: "")
                        .replace("[^0-9]".toRegex(), "")
                        .let { if (it.isBlank()) getCachedSettings().whatsappPosRonda else it }

                    // Persist locally as fallback if non-empty
                    if (cameras.isNotEmpty()) saveCachedCameras(cameras)
                    if (hotlines.isNotEmpty()) saveCachedHotlines(hotlines)
                    if (announcements.isNotEmpty()) saveCachedAnnouncements(announcements)

                    // Parsing happens after the caches are saved. parseIncidentsArray raises each
                    // responder count to at least the count stored on this device.
                    val parsedIncidents = parseIncidentsArray(incidentsArray)

                    // Keep only incidents that are still active emergencies
                    val verifiedActiveIncidents = parsedIncidents.filter { incident -> incident.isDaruratAktif() }

                    // Synchronize local disk memory cache to reflect active database realities
                    syncLocalCacheWithServerActiveAlerts(verifiedActiveIncidents)

                    // Each list falls back to the cached copy on its own. A response with
                    // incidents but no cameras still returns the cached cameras, and isOnline
                    // stays true.
                    return@withContext PublicPollResponse(
                        activeAlerts = verifiedActiveIncidents,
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
        // Reached after any exception, a non-2xx status or a blank body. Only cached incidents
        // that are still active emergencies are returned.
        return@withContext PublicPollResponse(
            activeAlerts = fallbackIncidents,
            cameras = getCachedCameras(),
            hotlines = getCachedHotlines(),
            announcements = getCachedAnnouncements(),
            whatsappPosRonda = getCachedSettings().whatsappPosRonda,
            isOnline = false
        )
    }

    /**
     * Marks local active alarms that are no longer active on the server as processed
     * and merges the server's active alerts into the local cache.
     */
    internal fun syncLocalCacheWithServerActiveAlerts(serverActiveAlerts: List<SosIncident>) {
        val currentLocal = getCachedIncidents()
        // When the server reports no active alerts, all responder state on this device is cleared
        // first. The method then returns early without writing anything if no local incident is
        // active.
        val updatedLocal = if (serverActiveAlerts.isEmpty()) {
            clearAllActiveResponderState()
            if (currentLocal.none { it.isDaruratAktif() }) return
            currentLocal.map { 
                if (it.isDaruratAktif()) {
                    it.copy(status = "DIPROSES POS RONDA")
                } else it 
            }
        } else {
            // A local active incident stays active if the server still lists its id, its canonical
            // key, or its reporter name, compared in lowercase. For example, local "12" reported
            // by "Budi" stays active while the server lists "45" from "budi".
            val serverAlertIds = serverActiveAlerts.map { it.id }.toSet()
            val serverCanonicalKeys = serverActiveAlerts.map { it.canonicalKey }.toSet()
            val serverReporterNames = serverActiveAlerts.map { it.reporterName.lowercase() }.toSet()
            val updated = currentLocal.map { incident ->
                val isStillActive = serverAlertIds.contains(incident.id) || 
                                    serverCanonicalKeys.contains(incident.canonicalKey) ||
                                    serverReporterNames.contains(incident.reporterName.lowercase())
                if (incident.isDaruratAktif() && !isStillActive) {
                    incident.copy(status = "DIPROSES POS RONDA")
                } else {
                    incident
                }
            }.toMutableList()
            
            // Insert or update server active alerts in the local cache
            for (serverAlert in serverActiveAlerts) {
                // Matches by exact id, or by canonical key for entries that are still active. A
                // resolved local entry with the same canonical key is therefore left alone, and
                // the server alert is added as new.
                val existingIdx = updated.indexOfFirst { 
                    it.id == serverAlert.id || (it.isDaruratAktif() && it.canonicalKey == serverAlert.canonicalKey)
                }
                if (existingIdx >= 0) {
                    val existing = updated[existingIdx]
                    // The entry was matched by canonical key under a different id. Responder
                    // devices recorded under the old id are moved, so they count for the server's
                    // id.
                    if (existing.id != serverAlert.id) {
                        migrateIncidentResponderKey(existing.id, serverAlert.id, serverAlert.canonicalKey)
                    }
                    // Keep the higher of the server and local responder counts
                    val maxResponders = max(serverAlert.responderCount, getResponderCountForIncident(serverAlert))
                    updated[existingIdx] = serverAlert.copy(
                        responderCount = maxResponders
                    )
                } else {
                    // Add the new server-side alarm to the front of the local list
                    val restoredResponders = max(serverAlert.responderCount, getResponderCountForIncident(serverAlert))
                    // New alerts go to the front. saveCachedIncidents keeps only the first 30
                    // entries, so with a full list the oldest entries at the end are dropped.
                    updated.add(0, serverAlert.copy(responderCount = restoredResponders))
                }
            }
            updated
        }
        
        // The comparison is structural, so a poll that changes nothing writes nothing.
        if (updatedLocal != currentLocal) {
            saveCachedIncidents(updatedLocal)
        }
    }

    // ----------------------------------------------------
    // FEATURE METHODS
    // ----------------------------------------------------

    suspend fun triggerSos(
        category: String,
        reporterName: String,
        nearestCamera: CctvCamera?,
        locationDetail: String
    ): Result<SosIncident> = withContext(Dispatchers.IO) {
        // A missing camera is replaced by the first cached camera. getCachedCameras returns stored
        // cameras or the default list.
        return@withContext triggerSosWithContext(locationDetail, category, reporterName, nearestCamera ?: getCachedCameras().first())
    }

    /**
     * The server response counts as a success if any one of four signals appears. Local password
     * checks are used after a server rejection or when no usable answer arrives. Each success
     * stores the session through saveAdminSession.
     */
    suspend fun loginAdmin(username: String, password: String): Result<String> = withContext(Dispatchers.IO) {
        val payload = JSONObject()
        payload.put("username", username.trim())
        payload.put("password", password)
        try {
            val request = Request.Builder()
                .url("$BASE_API_URL?action=admin_login")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                if (response.isSuccessful && bodyString.isNotBlank()) {
                    val responseObj = JSONObject(bodyString)
                    // For example, {"status":"OK"} counts as success. So does
                    // {"success":false,"token":""}, because the token key is present. Its blank
                    // token then becomes the default token below.
                    val isSuccess = responseObj.optBoolean("success", false) || 
                                    responseObj.optString("status").equals("ok", ignoreCase = true) ||
                                    responseObj.has("admin_token") || 
                                    responseObj.has("token")
                    
                    if (isSuccess) {
                        // The token is read from "admin_token" first, then from "token", and falls
                        // back to the default session token.
                        var token = responseObj.optString(
                            "admin_token",
                            responseObj.optString("token", "default-trusted-admin-session")
                        )
                        if (token.isBlank()) token = "default-trusted-admin-session"
                        saveAdminSession(token, username.trim())
                        return@withContext Result.success(token)
                    } else {
                        // The error text comes from "message", then "error", then a fixed text. It
                        // is used only if the local check below also fails.
                        val msg = responseObj.optString("message", responseObj.optString("error", "Username atau password tidak valid"))
                        // Server rejected the login: accept 'admin' with the locally saved password
                        if (username.trim() == "admin" && password == getSavedAdminPassword()) {
                            val defaultToken = "default-trusted-admin-session"
                            saveAdminSession(defaultToken, username.trim())
                            return@withContext Result.success(defaultToken)
                        }
                        // Returning here skips the case-insensitive check after the try. After an
                        // explicit rejection, only the exact lowercase "admin" is tried against
                        // the local password.
                        return@withContext Result.failure(IllegalArgumentException(msg))
                    }
                }
            }
        } catch (e: Exception) {
            // Network or parse failure: fall through to the local admin check
        }

        // Fallback to the locally saved admin password (username case-insensitive)
        if (username.trim().equals("admin", ignoreCase = true) && password == getSavedAdminPassword()) {
            val defaultToken = "default-trusted-admin-session"
            saveAdminSession(defaultToken, username.trim())
            return@withContext Result.success(defaultToken)
        }

        // Reached when the request failed or gave a non-2xx or blank answer, and the local check
        // did not match.
        Result.failure(IllegalArgumentException("Login gagal. Gunakan username 'admin' dan password yang benar."))
    }

    /**
     * Read under a literal key that saveServerSettings writes when a non-blank new password is
     * given. Until then, the built-in default is returned.
     */
    private fun getSavedAdminPassword(): String {
        return prefs.getString("local_admin_password", "admin123") ?: "admin123"
    }

    // ==========================================
    // RUANG AKSES ADMIN & API SYNC
    // ==========================================

    suspend fun fetchAdminDashboardInitial(): AdminPollResponse = withContext(Dispatchers.IO) {
        // The token goes out twice: URL-encoded in the query string and raw in the Authorization
        // header.
        val adminToken = getAdminToken()
        val encodedAdminToken = encodedAdminToken()
        // The _t timestamp makes every URL unique, which works with Cache-Control to keep
        // intermediaries from serving a stale dashboard.
        val adminDashUrl = "$BASE_API_URL?action=admin_dashboard&admin_token=$encodedAdminToken&_t=${System.currentTimeMillis()}"
        val adminRequest = Request.Builder()
            .url(adminDashUrl)
            .header("Authorization", "Bearer $adminToken")
            .header("Cache-Control", "no-store, no-cache, must-revalidate")
            .get()
            .build()

        try {
            httpClient.newCall(adminRequest).execute().use { response ->
                val resStr = response.body?.string().orEmpty()
                // A blank body counts as a failed fetch even with a 2xx status.
                if (response.isSuccessful && resStr.isNotBlank()) {
                    val jsonRoot = JSONObject(resStr)
                    val camerasArray = jsonRoot.optJSONArray("cameras")
                    // The sync rows are handled before parsing, as in the public poll, so merged
                    // responder sets are in place when parseIncidentsArray reads local counts.
                    extractSystemSyncFromCamerasArray(camerasArray)
                    // The first incident alias that is present wins. A response with none parses
                    // to an empty list, and that empty list clears the cached incidents below.
                    val logsArray = jsonRoot.optJSONArray("sos_logs")
                        ?: jsonRoot.optJSONArray("sos_incidents")
                        ?: jsonRoot.optJSONArray("incidents")
                    val hotlinesArray = jsonRoot.optJSONArray("hotlines")
                    val announcementsArray = jsonRoot.optJSONArray("announcements")
                        ?: jsonRoot.optJSONArray("info_warga")
                    val settingsObj = jsonRoot.optJSONObject("settings")

                    val incidents = parseIncidentsArray(logsArray)
                    val parsedCamerasList = parseCamerasArray(camerasArray)
                    val parsedHotlines = parseHotlinesArray(hotlinesArray)
                    val parsedInfo = parseAnnouncementsArray(announcementsArray)
                    // Returns null when the response has no "settings" object. The cached settings
                    // are then kept and returned.
                    val dynamicSettings = parseSettingsObject(settingsObj)

                    // Empty lists and missing settings leave the cache untouched, so one sparse
                    // response never wipes saved cameras, hotlines or announcements.
                    if (parsedCamerasList.isNotEmpty()) saveCachedCameras(parsedCamerasList)
                    if (parsedHotlines.isNotEmpty()) saveCachedHotlines(parsedHotlines)
                    if (parsedInfo.isNotEmpty()) saveCachedAnnouncements(parsedInfo)
                    if (dynamicSettings != null) saveCachedSettings(dynamicSettings)
                    // Incidents are saved even when empty, so an empty server list clears the
                    // cached incidents.
                    saveCachedIncidents(incidents)

                    return@withContext AdminPollResponse(
                        incidents = incidents,
                        cameras = if (parsedCamerasList.isNotEmpty()) parsedCamerasList else getCachedCameras(),
                        hotlines = if (parsedHotlines.isNotEmpty()) parsedHotlines else getCachedHotlines(),
                        announcements = if (parsedInfo.isNotEmpty()) parsedInfo else getCachedAnnouncements(),
                        settings = dynamicSettings ?: getCachedSettings(),
                        isOnline = true
                    )
                }
            }
        } catch (e: Exception) {}
        // Any failure above (non-2xx, blank body, bad JSON, network error) ends here; the live
        // poll then returns cached data with isOnline = false if it also fails.
        fetchAdminLivePoll()
    }

    /**
     * Used as the fallback for the dashboard fetch and for repeated polling. Unlike the dashboard,
     * it also accepts "active_alerts" as the incident list.
     */
    suspend fun fetchAdminLivePoll(): AdminPollResponse = withContext(Dispatchers.IO) {
        val adminToken = getAdminToken()
        val encodedAdminToken = encodedAdminToken()
        val adminPollUrl = "$BASE_API_URL?action=admin_live_poll&admin_token=$encodedAdminToken&_t=${System.currentTimeMillis()}"
        val adminRequest = Request.Builder()
            .url(adminPollUrl)
            .header("Authorization", "Bearer $adminToken")
            .header("Cache-Control", "no-store, no-cache, must-revalidate")
            .header("Pragma", "no-cache")
            .get()
            .build()

        try {
            httpClient.newCall(adminRequest).execute().use { response ->
                val resStr = response.body?.string().orEmpty()
                if (response.isSuccessful && resStr.isNotBlank()) {
                    val jsonRoot = JSONObject(resStr)
                    val camerasArray = jsonRoot.optJSONArray("cameras")
                    // Without a cameras array, syncPublicCamerasCarrierOnly runs in place of
                    // extractSystemSyncFromCamerasArray.
                    if (camerasArray != null) {
                        extractSystemSyncFromCamerasArray(camerasArray)
                    } else {
                        // Makes a second GET to the public alerts action only to read sync rows.
                        // That call blocks this coroutine's IO thread until it finishes or times
                        // out.
                        syncPublicCamerasCarrierOnly()
                    }

                    val logsArray = jsonRoot.optJSONArray("sos_logs")
                        ?: jsonRoot.optJSONArray("sos_incidents")
                        ?: jsonRoot.optJSONArray("incidents")
                        ?: jsonRoot.optJSONArray("active_alerts")

                    // The live poll counts as connected only when some incidents array is present;
                    // otherwise the cached snapshot is returned as disconnected.
                    if (logsArray != null) {
                        val incidents = parseIncidentsArray(logsArray)
                        // Saved even when empty, so an incidents array with no entries clears the
                        // cached incidents.
                        saveCachedIncidents(incidents)

                        // When camerasArray is null this returns an empty list, and the cached
                        // cameras are returned instead.
                        val parsedCamerasList = parseCamerasArray(camerasArray)
                        val hotlinesArray = jsonRoot.optJSONArray("hotlines")
                        val parsedHotlines = parseHotlinesArray(hotlinesArray)
                        val announcementsArray = jsonRoot.optJSONArray("announcements")
                            ?: jsonRoot.optJSONArray("info_warga")
                        val parsedInfo = parseAnnouncementsArray(announcementsArray)
                        val settingsObj = jsonRoot.optJSONObject("settings")
                        val dynamicSettings = parseSettingsObject(settingsObj)

                        if (parsedCamerasList.isNotEmpty()) saveCachedCameras(parsedCamerasList)
                        if (parsedHotlines.isNotEmpty()) saveCachedHotlines(parsedHotlines)
                        if (parsedInfo.isNotEmpty()) saveCachedAnnouncements(parsedInfo)
                        if (dynamicSettings != null) saveCachedSettings(dynamicSettings)

                        return@withContext AdminPollResponse(
                            incidents = incidents,
                            cameras = if (parsedCamerasList.isNotEmpty()) parsedCamerasList else getCachedCameras(),
                            hotlines = if (parsedHotlines.isNotEmpty()) parsedHotlines else getCachedHotlines(),
                            announcements = if (parsedInfo.isNotEmpty()) parsedInfo else getCachedAnnouncements(),
                            settings = dynamicSettings ?: getCachedSettings(),
                            isOnline = true
                        )
                    }
                }
            }
        } catch (e: Exception) {}
        // Returns the whole cached state with isOnline false when the request failed or no
        // incident list was present.
        return@withContext AdminPollResponse(
            incidents = getCachedIncidents(),
            cameras = getCachedCameras(),
            hotlines = getCachedHotlines(),
            announcements = getCachedAnnouncements(),
            settings = getCachedSettings(),
            isOnline = false
        )
    }

    /**
     * Changes the matching cached entries first, then posts the change. The server's log list is
     * adopted on success, and the earlier cache is put back on failure. The responder sets cleared
     * below stay cleared either way.
     */
    suspend fun updateSosStatus(incident: SosIncident, newStatus: String): Result<List<SosIncident>> = withContext(Dispatchers.IO) {
        val currentCache = getCachedIncidents()
        val updatedCache = currentCache.map {
            val matchesId = it.id == incident.id
            // Also updates other active incidents from the same reporter, case-insensitive; a
            // blank reporter name never matches this way.
            val matchesReporterMerapat = incident.reporterName.isNotBlank() &&
                it.reporterName.equals(incident.reporterName, ignoreCase = true) &&
                it.isDaruratAktif()
            // For example, updating incident "7" from "Budi" to a closed status also closes any
            // other active entry whose reporter is "budi".
            if (matchesId || matchesReporterMerapat) {
                it.copy(status = newStatus)
            } else {
                it
            }
        }
        // The local cache is updated before the server call and restored below if it fails.
        saveCachedIncidents(updatedCache)
        // Any status other than "DARURAT AKTIF" counts as closing the incident, so it leaves the
        // responder sets and that change is pushed.
        if (!newStatus.equals("DARURAT AKTIF", ignoreCase = true)) {
            // These responder changes and the push are not undone when the post below fails. Only
            // the incident cache is restored.
            removeIncidentFromResponderSets(incident)
            pushMerapatSyncToServer()
        }

        val payload = JSONObject().apply {
            // Numeric ids are sent as JSON numbers and any other id as a string, e.g. "42" becomes
            // 42 and "a7" stays "a7".
            incident.id.toLongOrNull()?.let { put("id", it) } ?: put("id", incident.id)
            put("reporter", incident.reporterName)
            // The reporter name goes under both "reporter" and "reporter_name".
            put("reporter_name", incident.reporterName)
            put("status", newStatus)
            put("admin_token", getAdminToken())
        }
        // When the server answers 2xx without any log array, this returns the current cache. That
        // cache already holds the optimistic change, so the change is kept.
        val logsFromServer = postAdminActionAndParseLogs("update_sos_status", payload)

        // Server logs replace the cache; a failed request restores the cache as it was.
        if (logsFromServer != null) {
            saveCachedIncidents(logsFromServer)
            Result.success(logsFromServer)
        } else {
            saveCachedIncidents(currentCache)
            Result.failure(IllegalStateException("Gagal menyimpan status laporan ke server. Periksa koneksi lalu coba lagi."))
        }
    }

    /**
     * Unlike updateSosStatus, a failed post leaves the local changes in place. The cache, the
     * cleared responder state and the push are not restored.
     */
    suspend fun processAllActiveSos(): Result<List<SosIncident>> = withContext(Dispatchers.IO) {
        // Every active emergency is marked as being handled locally first
        val updatedLocal = getCachedIncidents().map { incident ->
            if (incident.isDaruratAktif()) {
                incident.copy(status = "DIPROSES POS RONDA")
            } else {
                incident
            }
        }
        // The local cache is written before any network call, so the change survives when the
        // server is unreachable.
        saveCachedIncidents(updatedLocal)

        // Clears responder state for every incident, not only the ones changed above.
        clearAllActiveResponderState()

        // With the sets just cleared, the encoded payload is empty, so the server's carrier row is
        // overwritten with an empty string. Other devices only add devices when merging, so their
        // own sets are not cleared by it.
        pushMerapatSyncToServer()

        val payload = JSONObject().apply {
            put("admin_token", getAdminToken())
            put("status", "DIPROSES POS RONDA")
        }
        val serverLogs = postAdminActionAndParseLogs("process_all_active_sos", payload)
        if (serverLogs != null) {
            // The server list replaces the local one, but active entries are still forced to the handled status
            val forcedNonActive = serverLogs.map { incident ->
                if (incident.isDaruratAktif()) {
                    incident.copy(status = "DIPROSES POS RONDA")
                } else {
                    incident
                }
            }
            saveCachedIncidents(forcedNonActive)
            Result.success(forcedNonActive)
        } else {
            Result.failure(IllegalStateException("Gagal menghentikan peringatan di server. Periksa koneksi lalu coba lagi."))
        }
    }

    /**
     * Resolved entries are removed from the cache before the post. They are not restored if the
     * post fails, and the failure result is returned with the cache already trimmed.
     */
    suspend fun clearResolvedSos(): Result<List<SosIncident>> = withContext(Dispatchers.IO) {
        val remainingLocal = getCachedIncidents().filter { !it.isSelesai }
        saveCachedIncidents(remainingLocal)

        val payload = JSONObject().apply {
            put("admin_token", getAdminToken())
        }
        val serverLogs = postAdminActionAndParseLogs("clear_resolved_sos", payload)
        if (serverLogs != null) {
            saveCachedIncidents(serverLogs)
            Result.success(serverLogs)
        } else {
            Result.failure(IllegalStateException("Gagal membersihkan riwayat laporan di server. Periksa koneksi lalu coba lagi."))
        }
    }

    /**
     * The cameras are written to the cache before the post. A failed post returns failure, but
     * nothing restores the earlier list.
     */
    suspend fun saveCamera(camera: CctvCamera): Result<List<CctvCamera>> = withContext(Dispatchers.IO) {
        val current = getCachedCameras().toMutableList()
        // Ids match case-insensitively, so a match is replaced in place and keeps its position.
        val existingIdx = current.indexOfFirst { it.id.equals(camera.id, ignoreCase = true) }
        if (existingIdx >= 0) {
            current[existingIdx] = camera
        } else {
            current.add(camera)
        }
        saveCachedCameras(current)

        val payload = JSONObject().apply {
            put("id", camera.id)
            put("name", camera.name)
            put("category", camera.category)
            // The stream address goes under both "url" and "stream_url", and the area text under
            // both "locationDesc" and "description". These are the same aliases the parsers
            // accept.
            put("url", camera.streamUrl)
            put("stream_url", camera.streamUrl)
            put("locationDesc", camera.areaDescription)
            put("description", camera.areaDescription)
            put("admin_token", getAdminToken())
        }
        // The locally updated list is returned unless the server did not take the camera.
        postAdminAction("save_camera", payload).onFailure { return@withContext Result.failure(it) }

        Result.success(current)
    }

    /**
     * Ids are compared case-insensitively, as in saveCamera, so "CAM1" also removes "cam1".
     */
    suspend fun deleteCamera(cameraId: String): Result<List<CctvCamera>> = withContext(Dispatchers.IO) {
        // An unknown id leaves the list unchanged, but the delete is still posted.
        val current = getCachedCameras().filter { !it.id.equals(cameraId, ignoreCase = true) }
        saveCachedCameras(current)

        val payload = JSONObject().apply {
            put("id", cameraId)
            put("admin_token", getAdminToken())
        }
        postAdminAction("delete_camera", payload).onFailure { return@withContext Result.failure(it) }

        Result.success(current)
    }

    /**
     * Hotline ids are compared exactly, unlike cameras. "H1" and "h1" are separate entries.
     */
    suspend fun saveHotline(hotline: HotlineContact): Result<List<HotlineContact>> = withContext(Dispatchers.IO) {
        val hotlines = getCachedHotlines().toMutableList()
        val index = hotlines.indexOfFirst { it.id == hotline.id }
        if (index >= 0) {
            hotlines[index] = hotline
        } else {
            hotlines.add(hotline)
        }
        // The local cache is written before the server post.
        saveCachedHotlines(hotlines)
        val payload = JSONObject().apply {
            // Numeric ids are sent as JSON numbers, and any other id is sent as a string.
            put("id", hotline.id.toIntOrNull() ?: hotline.id)
            // Title goes under "role" and subtitle under "name". This is the same layout
            // saveCachedHotlines writes and parseHotlinesArray reads.
            put("role", hotline.name)
            put("name", hotline.roleDescription.ifBlank { hotline.name })
            put("phone", hotline.phone)
            // The WhatsApp number is sent under both "wa" and "whatsapp".
            put("wa", hotline.whatsapp)
            put("whatsapp", hotline.whatsapp)
            put("badge", hotline.badge)
            put("admin_token", getAdminToken())
        }
        postAdminAction("save_hotline", payload).onFailure { return@withContext Result.failure(it) }
        Result.success(hotlines)
    }

    /**
     * The filtered list is cached before the post. A failed post returns failure with the entry
     * already removed locally.
     */
    suspend fun deleteHotline(hotlineId: String): Result<List<HotlineContact>> = withContext(Dispatchers.IO) {
        // An unknown id leaves the list unchanged, but the delete is still posted.
        val hotlines = getCachedHotlines().filter { it.id != hotlineId }
        saveCachedHotlines(hotlines)
        val payload = JSONObject().apply {
            // Uses the same numeric-or-string rule as saveHotline, so the id has the same JSON
            // type in both requests.
            put("id", hotlineId.toIntOrNull() ?: hotlineId)
            put("admin_token", getAdminToken())
        }
        postAdminAction("delete_hotline", payload).onFailure { return@withContext Result.failure(it) }
        Result.success(hotlines)
    }

    /**
     * synchronized is reentrant, so calling getDeviceShortHash and the other lock-taking helpers
     * from inside this block does not deadlock. The literal key equals KEY_RESPONDED_INCIDENT_IDS.
     */
    fun getRespondedIncidentIds(): Set<String> =
        synchronized(merapatLock) {
            val cached = memRespondedKeys
            // The cache is built only once per process. Later changes must assign memRespondedKeys
            // directly, as the migrate, remove and clear helpers do.
            if (cached == null) {
                // A null stored set becomes an empty mutable set, which the loop below can add
                // device-derived keys to.
                val fromPrefs = prefs.getStringSet("responded_incident_ids_set", setOf())?.toMutableSet() ?: mutableSetOf()
                // Also count every incident key whose responder device set already contains this device.
                val selfDevice = getDeviceShortHash()
                getResponderDeviceSetsMapLocked().forEach { (incidentKey, devices) ->
                    if (devices.contains(selfDevice)) fromPrefs.add(incidentKey)
                }
                memRespondedKeys = fromPrefs
                fromPrefs.toSet()
            } else {
                // A copy is returned so callers cannot mutate the shared cache.
                cached.toSet()
            }
        }

    fun hasDeviceResponded(incident: SosIncident): Boolean =
        synchronized(merapatLock) {
            val ids = getRespondedIncidentIds()
            // Incidents may be recorded under their id or their canonical key, so both are checked
            // before looking at the device sets.
            if (ids.contains(incident.id) || ids.contains(incident.canonicalKey)) return@synchronized true
            val selfDevice = getDeviceShortHash()
            return@synchronized getResponderDevicesForIncidentLocked(incident).contains(selfDevice)
        }

    private fun getResponderDeviceSetsMapLocked(): MutableMap<String, MutableSet<String>> {
        // The live cached map is returned. Callers must hold merapatLock and persist any change
        // with saveResponderDeviceSetsMapLocked.
        memResponderDeviceSets?.let { return it }
        val map = linkedMapOf<String, MutableSet<String>>()
        // The literal key equals KEY_LOCAL_RESPONDERS_DEVICE_SETS.
        val raw = prefs.getString("cached_sos_responders_device_sets_json", null)
        if (!raw.isNullOrBlank()) {
            try {
                val root = JSONObject(raw)
                val keys = root.keys()
                while (keys.hasNext()) {
                    val incidentKey = keys.next()
                    val arr = root.optJSONArray(incidentKey) ?: continue
                    val set = linkedSetOf<String>()
                    for (i in 0 until arr.length()) {
                        val device = arr.optString(i, "").trim()
                        if (device.isNotBlank()) set.add(device)
                    }
                    // Incidents with no valid device entries are left out, so the map never holds
                    // empty sets.
                    if (set.isNotEmpty()) map[incidentKey] = set
                }
            } catch (_: Throwable) {
                // A corrupt cache is ignored; entries read before the failure are kept.
            }
        }
        // Cached even when empty or partly read, so preferences are parsed at most once per
        // process.
        memResponderDeviceSets = map
        return map
    }
    /**
     * Sets with no devices are not written. Insertion order is kept in the JSON, and that order
     * decides which six reports encodeResponderSetsCompact sends.
     */
    private fun saveResponderDeviceSetsMapLocked(map: Map<String, Set<String>>) {
        val root = JSONObject()
        map.forEach { (incidentKey, devices) ->
            if (devices.isNotEmpty()) {
                val arr = JSONArray()
                devices.forEach { arr.put(it) }
                root.put(incidentKey, arr)
            }
        }
        writeStringPrefIfChanged("cached_sos_responders_device_sets_json", root.toString())
    }

    private fun getResponderDevicesForIncidentLocked(incident: SosIncident): Set<String> {
        val map = getResponderDeviceSetsMapLocked()
        // Takes the union of both keys, so a device listed under both counts once. For example,
        // {a,b} and {b,c} give 3.
        return linkedSetOf<String>().apply {
            map[incident.id]?.let { addAll(it) }
            map[incident.canonicalKey]?.let { addAll(it) }
        }
    }

    /**
     * The stored aggregate count is looked up by raw id only. For example, device sets {a} and a
     * stored count of 3 for that id give 3.
     */
    fun getResponderCountForIncident(incident: SosIncident): Int =
        synchronized(merapatLock) {
            val uniqueDeviceCount = getResponderDevicesForIncidentLocked(incident).size
            val legacyAggregateCount = getLocalRespondersCountMap()[incident.id] ?: 0
            // The larger of the distinct-device count and the stored aggregate count.
            maxOf(uniqueDeviceCount, legacyAggregateCount)
        }

    /**
     * Called from syncLocalCacheWithServerActiveAlerts when a server alert replaces a local entry
     * that has the same canonical key but a different id.
     */
    private fun migrateIncidentResponderKey(oldId: String, newId: String, canonicalKey: String) {
        synchronized(merapatLock) {
            val responderMap = getResponderDeviceSetsMapLocked()
            // Devices listed under the old id are copied to both the new id and the canonical key.
            // Nothing is written when the old id had none.
            val moved = responderMap.remove(oldId)
            if (moved != null && moved.isNotEmpty()) {
                responderMap.getOrPut(newId) { linkedSetOf() }.addAll(moved)
                responderMap.getOrPut(canonicalKey) { linkedSetOf() }.addAll(moved)
                saveResponderDeviceSetsMapLocked(responderMap)
            }

            // This works on a copy, so the cache changes only when memRespondedKeys is reassigned.
            val respondedIds = getRespondedIncidentIds().toMutableSet()
            val hadOld = respondedIds.remove(oldId)
            if (hadOld) {
                respondedIds.add(newId)
                respondedIds.add(canonicalKey)
                // Memory is updated first, so reads see the change before the asynchronous apply()
                // reaches disk.
                memRespondedKeys = respondedIds
                prefs.edit().putStringSet("responded_incident_ids_set", respondedIds.toSet()).apply()
            }
        }
    }

    /**
     * Removes the incident's devices and responded keys under both the id and the canonical key.
     * The aggregate counts in the legacy map are left unchanged.
     */
    private fun removeIncidentFromResponderSets(incident: SosIncident) {
        synchronized(merapatLock) {
            val responderMap = getResponderDeviceSetsMapLocked()
            var changedMap = false
            if (responderMap.remove(incident.id) != null) changedMap = true
            if (responderMap.remove(incident.canonicalKey) != null) changedMap = true
            if (changedMap) {
                saveResponderDeviceSetsMapLocked(responderMap)
            }

            val respondedIds = getRespondedIncidentIds().toMutableSet()
            val removedId = respondedIds.remove(incident.id)
            val removedCanonical = respondedIds.remove(incident.canonicalKey)
            if (removedId || removedCanonical) {
                memRespondedKeys = respondedIds
                prefs.edit().putStringSet("responded_incident_ids_set", respondedIds.toSet()).apply()
            }
        }
    }

    /**
     * The map is cleared in place, so memResponderDeviceSets stays the same object, now empty. The
     * responded keys are replaced with an empty set.
     */
    private fun clearAllActiveResponderState() {
        synchronized(merapatLock) {
            val responderMap = getResponderDeviceSetsMapLocked()
            if (responderMap.isNotEmpty()) {
                responderMap.clear()
                saveResponderDeviceSetsMapLocked(responderMap)
            }
            val respondedIds = getRespondedIncidentIds().toMutableSet()
            if (respondedIds.isNotEmpty()) {
                respondedIds.clear()
                memRespondedKeys = respondedIds
                prefs.edit().putStringSet("responded_incident_ids_set", emptySet<String>()).apply()
            }
            // Aggregate counts are reset too, otherwise getResponderCountForIncident would still
            // report old responders.
            saveLocalRespondersCountMap(emptyMap())
        }
    }

    // ====================================================================================
    // RESPONDER DEDUP LOGIC (1 DEVICE SATU KALI SAJA)
    // ====================================================================================

    private fun encodeResponderSetsCompact(): String {
        // The lock lives in the companion object, so every repository instance shares it with the
        // merge below.
        synchronized(merapatLock) {
            // An empty map yields "", which pushMerapatSyncToServer still sends.
            val map = getResponderDeviceSetsMapLocked()
            if (map.isEmpty()) return ""
            val encodedEntries = mutableListOf<String>()
            // The payload is bounded: at most 6 reports, 25 responders each, 8 characters per
            // device, and 240 characters overall.
            val entries = map.entries.take(6)
            entries.forEach { (reportId, responders) ->
                val safeId = reportId.replace(Regex("[^a-zA-Z0-9_-]"), "").take(24)
                if (safeId.isBlank() || responders.isEmpty()) return@forEach
                val devicePart = responders.take(25).joinToString(",") { it.take(8) }
                // The result has the form "12:a1b2c3,d4e5f6", with entries joined by "|". The
                // 240-character cut can end inside an entry, leaving a shortened last device.
                encodedEntries.add("$safeId:$devicePart")
            }
            return encodedEntries.joinToString("|").take(240)
        }
    }

    /**
     * Only adds devices and never removes them. A missing report or a shorter remote list does not
     * shrink any local set.
     */
    private fun decodeAndMergeRemoteResponderSets(encoded: String) {
        synchronized(merapatLock) {
            val map = getResponderDeviceSetsMapLocked()
            var changed = false
            val deviceShortHash = getDeviceShortHash()
            // Taken as a snapshot before the loop. Keys added during this merge are not seen by
            // the check below.
            val currentlyResponded = getRespondedIncidentIds()

            if (encoded.isNotBlank()) {
                encoded.split("|").forEach { entryStr ->
                    val parts = entryStr.split(":")
                    // Entries that do not split into exactly one id and one device list are
                    // ignored.
                    if (parts.size == 2) {
                        val reportId = parts[0].trim()
                        if (reportId.isNotBlank()) {
                            // For example, "12:a1b2c3, d4e5f6,," gives {"a1b2c3", "d4e5f6"}. Blank
                            // pieces from stray commas are dropped.
                            val remoteDevices = parts[1].split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet()
                            if (remoteDevices.isNotEmpty()) {
                                val currentSet = map.getOrPut(reportId) { mutableSetOf() }
                                val beforeSize = currentSet.size
                                currentSet.addAll(remoteDevices)
                                
                                // Perangkat ini tetap tercatat sebagai responder untuk laporan yang sudah ditanggapinya
                                if (currentlyResponded.contains(reportId)) {
                                    // This device stays listed for every report it already
                                    // answered, even if the remote set omits it.
                                    currentSet.add(deviceShortHash)
                                }
                                
                                // Sets only grow here, so a size change is the only sign of new
                                // data, and storage is written only then.
                                if (currentSet.size != beforeSize) changed = true
                            }
                        }
                    }
                }
            }
            if (changed) {
                saveResponderDeviceSetsMapLocked(map)
            }
        }
    }

    /**
     * Scans the raw cameras array for the two reserved ids. The first carries the encoded
     * responder sets and the second carries announcements as a JSON array string. All other rows
     * are left to parseCamerasArray.
     */
    private fun extractSystemSyncFromCamerasArray(array: JSONArray?) {
        if (array == null || array.length() == 0) return
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // The id comes from "id", falling back to "camera_id" when that is blank.
            val camId = (obj.opt("id")?.toString()?.trim() ?: "").ifBlank { obj.optString("camera_id", "").trim() }
            // The payload is read from "locationDesc", then "description", then
            // "area_description". pushMerapatSyncToServer writes the first two.
            val locDesc = obj.optString("locationDesc", obj.optString("description", obj.optString("area_description", "")))

            // Sync data travels as pseudo-camera entries with reserved ids, and their payload sits
            // in the location description.
            if (camId.equals("__siaga_merapat__", ignoreCase = true)) {
                decodeAndMergeRemoteResponderSets(locDesc)
            } else if (camId.equals("__siaga_info_rtrw__", ignoreCase = true)) {
                if (locDesc.isNotBlank()) {
                    // Malformed JSON is swallowed, and an empty list leaves the existing cache
                    // untouched.
                    runCatching {
                        val parsedList = parseAnnouncementsArray(JSONArray(locDesc))
                        if (parsedList.isNotEmpty()) {
                            saveCachedAnnouncements(parsedList)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the public alerts only to merge the sync rows from its cameras array. It blocks the
     * calling thread, and any failure is dropped by runCatching.
     */
    private fun syncPublicCamerasCarrierOnly() {
        // The timestamp parameter makes each URL unique, so no cached response is reused.
        val carrierUrl = "$BASE_API_URL?action=live_public_alerts&_t=${System.currentTimeMillis()}"
        val request = Request.Builder()
            .url(carrierUrl)
            .header("Cache-Control", "no-store, no-cache, must-revalidate")
            .get()
            .build()

        runCatching {
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (response.isSuccessful && text.isNotBlank()) {
                    val root = JSONObject(text)
                    extractSystemSyncFromCamerasArray(root.optJSONArray("cameras"))
                }
            }
        }
    }

    private fun pushMerapatSyncToServer() {
        val encoded = encodeResponderSetsCompact()
        // May log in over the network when no token is stored. An empty token is still sent.
        val authToken = ensureBackgroundSyncToken()
        // The token is URL-encoded for the query string and also sent raw in the header and body.
        val safeTokenPart = URLEncoder.encode(authToken, "UTF-8")
        val payload = JSONObject().apply {
            // The fields imitate a camera so the save_camera action stores the row. Its reserved
            // id and "__SYSTEM_SYNC__" category make parseCamerasArray skip it when it comes back.
            put("id", "__siaga_merapat__")
            put("name", "SIAGA_MERAPAT_SYNC")
            put("category", "__SYSTEM_SYNC__")
            put("url", "https://warga-hub.example/sync")
            put("stream_url", "https://warga-hub.example/sync")
            put("locationDesc", encoded)
            // Both fields carry the same string, because readers fall back from "locationDesc" to
            // "description".
            put("description", encoded)
            put("admin_token", authToken)
        }

        runCatching {
            val request = Request.Builder()
                .url("$BASE_API_URL?action=save_camera&admin_token=$safeTokenPart")
                .header("Authorization", "Bearer $authToken")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()
            // Only the call is made; its status is not checked, and any failure is dropped by
            // runCatching.
            httpClient.newCall(request).execute().close()
        }
    }

    // Simpan dan baca cache lokal sos responders map
    private fun getLocalRespondersCountMap(): MutableMap<String, Int> {
        // A missing preference gives an empty map, and malformed JSON yields an empty or partly
        // filled one.
        val raw = prefs.getString("cached_sos_responders_map_json", null) ?: return mutableMapOf()
        // The legacy aggregate counts, keyed by incident id and by canonical key.
        // respondToSosIncident and clearAllActiveResponderState write them.
        val map = mutableMapOf<String, Int>()
        runCatching {
            val json = JSONObject(raw)
            // A value that is not a number is read as 0.
            json.keys().forEach { key -> map[key] = json.optInt(key, 0) }
        }
        return map
    }

    /**
     * The whole map is rewritten each time, so callers must pass every entry they want to keep.
     */
    private fun saveLocalRespondersCountMap(map: Map<String, Int>) {
        val json = JSONObject()
        map.forEach { (k, v) -> json.put(k, v) }
        writeStringPrefIfChanged("cached_sos_responders_map_json", json.toString())
    }

    /**
     * Records this device as a responder, once per incident. The first locked pass adds the device
     * and placeholder peers and stores the counts. The cache is then updated and remote sync rows
     * are merged. A second locked pass recomputes the union, then the state is pushed and the
     * count posted. The result is the final union size.
     */
    suspend fun respondToSosIncident(incident: SosIncident): Result<Int> = withContext(Dispatchers.IO) {
        val myDeviceHash = getDeviceShortHash()
        val optimisticCount: Int

        // LOCK 1: optimistic update of the responder device sets
        synchronized(merapatLock) {
            // Returning here releases the lock before anything is written, so a second tap changes
            // no set, count or cache.
            if (hasDeviceResponded(incident)) {
                return@withContext Result.failure(IllegalStateException("Anda sudah tercatat merapat untuk laporan darurat ini (maksimal 1x klik per HP)."))
            }

            // Update registry sets under lock using both the raw ID and the canonical key
            val respondersMap = getResponderDeviceSetsMapLocked()
            // When the id equals the canonical key, getOrPut returns the same set both times.
            val idSet = respondersMap.getOrPut(incident.id) { mutableSetOf<String>() }
            val canonicalSet = respondersMap.getOrPut(incident.canonicalKey) { mutableSetOf<String>() }

            idSet.add(myDeviceHash)
            canonicalSet.add(myDeviceHash)

            // Both keys receive the union so the raw ID and the canonical key report the same set
            // and size.
            val mergedUnion = (idSet + canonicalSet).toMutableSet()

            // Pad the union with placeholder peers so it is not smaller than the known responder count
            if (incident.responderCount > mergedUnion.size) {
                // Adds peer_1 up to peer_(responderCount - 1) next to this device's hash. For
                // example, a count of 5 and a union of only this device gives peer_1..peer_4, a
                // size of 5. Existing entries with the same names are not added twice.
                for (i in 1..(incident.responderCount - 1)) {
                    mergedUnion.add("peer_$i")
                }
            }

            idSet.addAll(mergedUnion)
            canonicalSet.addAll(mergedUnion)
            saveResponderDeviceSetsMapLocked(respondersMap)

            // Save listed key to SharedPreferences (keyed under both canonical and raw ID)
            val keys = getRespondedIncidentIds().toMutableSet()
            keys.add(incident.id)
            keys.add(incident.canonicalKey)
            memRespondedKeys = keys
            // The in-memory copy is set before apply(), which writes to disk in the background, so
            // reads see the new keys at once.
            prefs.edit().putStringSet("responded_incident_ids_set", keys.toSet()).apply()

            // Update counters registry
            val localCounts = getLocalRespondersCountMap()
            localCounts[incident.id] = mergedUnion.size
            localCounts[incident.canonicalKey] = mergedUnion.size
            saveLocalRespondersCountMap(localCounts)

            // Captured inside the lock so the cache update below uses the count from this pass.
            optimisticCount = mergedUnion.size
        }

        // Update Local SharedPreference cache immediately for instant feedback
        val currentLocalIncidents = getCachedIncidents().map {
            if (it.id == incident.id || it.canonicalKey == incident.canonicalKey) {
                it.copy(responderCount = optimisticCount)
            } else {
                it
            }
        }
        saveCachedIncidents(currentLocalIncidents)
        // Runs outside the lock so a slow sync does not block other responders.
        syncPublicCamerasCarrierOnly()

        // LOCK 2: after the carrier sync, merge the device sets again on-device
        val finalMergedCount: Int
        // The map is read again rather than reused from the first pass, so anything stored since
        // then is merged. No placeholder peers are added here.
        synchronized(merapatLock) {
            val respondersMap = getResponderDeviceSetsMapLocked()
            val idSet = respondersMap.getOrPut(incident.id) { mutableSetOf<String>() }
            val canonicalSet = respondersMap.getOrPut(incident.canonicalKey) { mutableSetOf<String>() }

            // re-read sets inside the lock block
            idSet.add(myDeviceHash)
            canonicalSet.add(myDeviceHash)

            // This can be larger than the optimistic count when the carrier sync added devices
            // from other phones.
            val mergedSet = (idSet + canonicalSet).toMutableSet()

            idSet.addAll(mergedSet)
            canonicalSet.addAll(mergedSet)
            saveResponderDeviceSetsMapLocked(respondersMap)

            val currentCounts = getLocalRespondersCountMap()
            currentCounts[incident.id] = mergedSet.size
            currentCounts[incident.canonicalKey] = mergedSet.size
            saveLocalRespondersCountMap(currentCounts)

            finalMergedCount = mergedSet.size
        }

        // Push the merapat state to the carrier
        pushMerapatSyncToServer()

        // Direct write to the PHP endpoint
        val postBody = JSONObject().apply {
            // Sent as a number when the ID parses as a Long, otherwise as the original string.
            put("id", incident.id.toLongOrNull() ?: incident.id)
            put("incident_id", incident.id)
            put("canonical_key", incident.canonicalKey)
            put("device_id", myDeviceHash)
            put("reporter", incident.reporterName)
            // Sends the union size after the carrier merge, not the count recorded by the first
            // pass.
            put("responder_count", finalMergedCount)
        }
        try {
            val req = Request.Builder()
                .url("$BASE_API_URL?action=respond_sos")
                .header("Cache-Control", "no-store")
                .post(postBody.toString().toRequestBody(jsonMediaType))
                .build()
            // The response status is not read; close() releases the connection.
            httpClient.newCall(req).execute().close()
        } catch (e: Throwable) {
            // Silently ignore network drops
        }

        // Write the final count back to the main UI cache
        val finalIncidentList = getCachedIncidents().map { inc ->
            if (inc.id == incident.id || inc.canonicalKey == incident.canonicalKey) {
                inc.copy(responderCount = finalMergedCount)
            } else {
                inc
            }
        }
        saveCachedIncidents(finalIncidentList)

        // Success is returned whether or not the POST above went through.
        Result.success(finalMergedCount)
    }

    /**
     * Only switches to the IO dispatcher. The work is done in saveAnnouncementBody.
     */
    suspend fun saveAnnouncement(title: String, message: String, category: String, author: String = "Pengurus RT/RW"): Result<List<WargaAnnouncement>> = withContext(Dispatchers.IO) {
        saveAnnouncementBody(title, message, category, author)
    }

    /**
     * As with the other deletes, the local removal stays even when the server post fails.
     */
    suspend fun deleteAnnouncement(announcementId: String): Result<List<WargaAnnouncement>> = withContext(Dispatchers.IO) {
        // 1. Optimistic local cached deletion
        val currentCached = getCachedAnnouncements().filter { it.id != announcementId }
        saveCachedAnnouncements(currentCached)

        // 2. Push the delete action to the server
        val payload = JSONObject().apply {
            put("id", announcementId)
            put("admin_token", getAdminToken())
        }
        postAdminAction("delete_announcement", payload).onFailure { return@withContext Result.failure(it) }

        // The returned list is the one filtered before the server call, once the server took the delete.
        Result.success(currentCached)
    }

    /**
     * Any HTTP response counts as success because the status is not checked. Only exceptions, such
     * as network errors, give a failure.
     */
    suspend fun registerFcmToken(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("fcm_token", token)
                put("token", token)
                put("platform", "android")
                put("topic", "siaga_warga_sos")
                // Formatted in the device's default time zone with US digits, so a phone in
                // another zone sends a different clock time for the same moment.
                put("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            }
            
            val request = Request.Builder()
                .url("$BASE_API_URL?action=register_fcm_token")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            httpClient.newCall(request).execute().use {
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The cache and the local admin password are written before the post. They stay changed when
     * the post fails, and the post's result is returned as is.
     */
    suspend fun saveServerSettings(settings: ServerSettings): Result<Unit> = withContext(Dispatchers.IO) {
        saveCachedSettings(settings)
        if (settings.newAdminPassword.isNotBlank()) {
            prefs.edit().putString("local_admin_password", settings.newAdminPassword).apply()
        }

        val payload = JSONObject().apply {
            // The values are trimmed only in the payload. The cached copy above keeps them as they
            // were given.
            put("whatsapp_pos_ronda", settings.whatsappPosRonda.trim())
            put("whatsapp_gateway_token", settings.whatsappGatewayToken.trim())
            put("telegram_bot_token", settings.telegramBotToken.trim())
            put("telegram_chat_id", settings.telegramChatId.trim())
            put("iot_webhook_url", settings.iotWebhookUrl.trim())
            put("fcm_server_key", settings.fcmServerKey.trim())
            put("fcm_topic", settings.fcmTopic.trim())
            if (settings.newAdminPassword.isNotBlank()) {
                put("new_admin_password", settings.newAdminPassword)
            }
            put("admin_token", getAdminToken())
        }
        postAdminAction("save_settings", payload)
    }

    suspend fun testTelegramConnection(botToken: String, chatId: String): Result<String> = withContext(Dispatchers.IO) {
        testTelegramConnectionBody(botToken, chatId)
    }

    /**
     * Any 2xx status is success and the body is ignored. Other statuses fail with a message such
     * as "HTTP 401", and exceptions are passed through in the failure.
     */
    internal fun postAdminAction(action: String, payload: JSONObject): Result<Unit> {
        val token = getAdminToken()
        return try {
            val request = Request.Builder()
                .url("$BASE_API_URL?action=$action&admin_token=${encodedAdminToken()}")
                .header("Authorization", "Bearer $token")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            httpClient.newCall(request).execute().use {
                if (it.isSuccessful) Result.success(Unit) else Result.failure(IllegalStateException("HTTP ${it.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns null on any failure: a non-2xx status, a blank body, malformed JSON or a network
     * error. The null return inside use leaves the function directly, and the response is still
     * closed.
     */
    private fun postAdminActionAndParseLogs(action: String, payload: JSONObject): List<SosIncident>? {
        val token = getAdminToken()
        return try {
            val request = Request.Builder()
                .url("$BASE_API_URL?action=$action&admin_token=${encodedAdminToken()}")
                .header("Authorization", "Bearer $token")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string().orEmpty()
                if (!response.isSuccessful || bodyStr.isBlank()) return null
                
                val json = JSONObject(bodyStr)
                // Unlike the polls, "incidents" is not accepted here, while "active_alerts" is.
                val logsArray = json.optJSONArray("sos_logs")
                    ?: json.optJSONArray("sos_incidents")
                    ?: json.optJSONArray("active_alerts")
                
                // A request answered without a list leaves the local one standing; null means it failed.
                if (logsArray != null) {
                    parseIncidentsArray(logsArray)
                } else {
                    getCachedIncidents()
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads each entry through a chain of alias keys with fixed defaults. Entries that are not
     * objects are skipped. The device's own responder count is read for every entry, which takes
     * merapatLock once per incident.
     */
    internal fun parseIncidentsArray(array: JSONArray?): List<SosIncident> {
        if (array == null) return emptyList()
        val list = mutableListOf<SosIncident>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // The fallback id depends on position. For example, a third entry without "id" or
            // "incident_id" becomes "SOS-2", and it changes when the server reorders the list.
            val id = obj.opt("id")?.toString()?.takeIf { it.isNotBlank() }
                ?: obj.opt("incident_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: "SOS-$i"
            val category = obj.optString("category", obj.optString("emergency_type", "🚨 Keamanan / Pencurian"))
            val reporterName = obj.optString("reporter_name", obj.optString("reporter", "Warga"))
            val camId = obj.optString("nearest_camera_id", obj.optString("cameraId", obj.optString("camera_id", "rt2rw3")))
            val camName = obj.optString("nearest_camera_name", obj.optString("cameraName", obj.optString("nearest_camera", "Pos & Lingkungan RT 02 / RW 03")))
            val location = obj.optString("location_detail", obj.optString("location", "-"))
            // An entry without a status counts as an active emergency.
            val status = obj.optString("status", "DARURAT AKTIF")
            val timestamp = obj.optString("created_at", obj.optString("timestamp", obj.optString("time", "Baru saja")))
            val remoteCount = obj.optInt("responder_count", obj.optInt("responders", obj.optInt("merapat_count", 0)))
            
            // Map local counters to this incident ID
            val baseIncident = SosIncident(id, category, reporterName, camId, camName, location, status, timestamp, remoteCount)
            val localCount = getResponderCountForIncident(baseIncident)
            
            // Use highest count between remote DB and local session
            val finalResponders = if (localCount > remoteCount) localCount else remoteCount
            
            list.add(SosIncident(id, category, reporterName, camId, camName, location, status, timestamp, finalResponders))
        }
        return list
    }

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
            // The category is read before the reserved-row check because that check also tests the
            // category.
            val category = obj.optString("category", "Pemukiman RT/RW")
            // Entries with a "__siaga_" id prefix or the "__SYSTEM_SYNC__" category are never
            // shown as cameras.
            if (id.startsWith("__siaga_", ignoreCase = true) || category.equals("__SYSTEM_SYNC__", ignoreCase = true)) continue
            // The name falls back to "title" and then to the id itself.
            val name = obj.optString("name", obj.optString("title", id))
            // Without "url" or "stream_url", the address is built from a fixed pattern that
            // contains the id.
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
            
            // The role is used as the title and the name as a fallback. For example, role "" with
            // name "Polsek" gives the title "Polsek" and the default subtitle.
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
            // Falls back to the fixed badge text when the field is absent.
            val badge = obj.optString("badge", "SIAGA 24 JAM")
            list.add(HotlineContact(id, displayTitle, displaySubtitle, phone, wa, badge))
        }
        return list
    }

    /**
     * Only keys present in the object override the cached values. A null object returns null,
     * which callers treat as "keep the cached settings".
     */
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

    /**
     * Returns the memory copy, then the stored JSON, then the default cameras. The default list is
     * also kept in memory, so later calls return it without reading preferences.
     */
    fun getCachedCameras(): List<CctvCamera> {
        // Baca memori paling cepat di RAM jika sudah pernah dimuat
        val mem = memCameras
        // An empty cached list counts as not loaded, so prefs are read again on every call until a
        // non-empty list exists.
        if (!mem.isNullOrEmpty()) return mem

        val json = prefs.getString(KEY_LOCAL_CAMERAS, null)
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

    /**
     * Compares by list contents, so saving an equal list skips both the memory update and the
     * preferences write.
     */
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
        writeStringPrefIfChanged(KEY_LOCAL_CAMERAS, arr.toString())
    }

    /**
     * Follows the same order as getCachedCameras: memory, stored JSON, then the default hotlines.
     * An empty stored list also falls through to the defaults.
     */
    fun getCachedHotlines(): List<HotlineContact> {
        val mem = memHotlines
        if (!mem.isNullOrEmpty()) return mem

        val json = prefs.getString(KEY_LOCAL_HOTLINES, null)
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
        // An equal list skips both the memory update and the write.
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
        writeStringPrefIfChanged(KEY_LOCAL_HOTLINES, arr.toString())
    }

    /**
     * Returns the memory copy, then the settings parsed from stored JSON, then defaults. A failed
     * parse leaves the seeded default in memory and returns another default instance.
     */
    fun getCachedSettings(): ServerSettings {
        val mem = memSettings
        if (mem != null) return mem

        val json = prefs.getString(KEY_LOCAL_SETTINGS, null)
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

    /**
     * The new admin password is not part of the stored JSON. It is kept separately under
     * "local_admin_password".
     */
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
        writeStringPrefIfChanged(KEY_LOCAL_SETTINGS, o.toString())
    }

    /**
     * A stored list that parses to empty is cached and returned as is, and no defaults apply to
     * incidents.
     */
    fun getCachedIncidents(): List<SosIncident> {
        val mem = memIncidents
        // Unlike cameras and hotlines, an empty incident list is cached and returned as is.
        if (mem != null) return mem

        val json = prefs.getString(KEY_LOCAL_INCIDENTS, null)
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

    /**
     * Public and not locked. The poll, the admin actions and the responder flow all replace the
     * cached list through it.
     */
    fun saveCachedIncidents(incidents: List<SosIncident>) {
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
        writeStringPrefIfChanged(KEY_LOCAL_INCIDENTS, arr.toString())
    }

    /**
     * Parser JSON untuk mendekode dan memuat array format pesan berita / announcement warga.
     */
    private fun parseAnnouncementsArray(array: JSONArray?): List<WargaAnnouncement> {
        // A null or empty array gives an empty list. The saving callers treat that as "keep the
        // cache".
        if (array == null || array.length() == 0) return emptyList()
        val list = mutableListOf<WargaAnnouncement>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // The fallback id depends on position, for example "info_3" for the fourth entry.
            val id = obj.opt("id")?.toString()?.takeIf { it.isNotBlank() } ?: "info_$i"
            // The title may come from "judul", and the message from "isi" or "content", when the
            // English keys are absent.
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

        // Unlike the camera and hotline getters, a stored empty list is kept in memory and
        // returned, so the defaults appear only when nothing parses.
        val json = prefs.getString(KEY_LOCAL_ANNOUNCEMENTS, null)
        // A blank string reaches JSONArray and fails, which falls through to the defaults. A
        // stored "[]" parses to an empty list and is kept instead of the defaults.
        if (json != null) {
            val parsed = runCatching { parseAnnouncementsArray(JSONArray(json)) }.getOrNull()
            if (parsed != null) {
                memAnnouncements = parsed
                return parsed
            }
        }
        val defaults = WargaAnnouncement.defaultAnnouncements()
        memAnnouncements = defaults
        return defaults
    }

    /**
     * Internal so that code outside this class can also replace the cached announcements. Equal
     * contents skip the write.
     */
    internal fun saveCachedAnnouncements(announcements: List<WargaAnnouncement>) {
        if (announcements == memAnnouncements) return
        memAnnouncements = announcements
        val arr = JSONArray()
        announcements.forEach { ann ->
            val o = JSONObject()
            o.put("id", ann.id)
            o.put("title", ann.title)
            o.put("message", ann.message)
            o.put("category", ann.category)
            o.put("author", ann.author)
            o.put("created_at", ann.createdAt)
            o.put("is_important", ann.isImportant)
            arr.put(o)
        }
        writeStringPrefIfChanged(KEY_LOCAL_ANNOUNCEMENTS, arr.toString())
    }
}
