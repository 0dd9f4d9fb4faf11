package com.example.data.network

import com.example.data.model.AdminPollResponse
import com.example.data.model.SosIncident
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SiagaRepository {
    private val httpClient = OkHttpClient()

    companion object {
        // Volatile so a write from the poller's thread is seen by other threads; 0 reads as "not
        // polling".
        @Volatile
        var lastForegroundPollTimestampMs: Long = 0L

        // True while the foreground poller has run within the last 3.5 seconds.
        fun isForegroundActivelyPolling(): Boolean =
            System.currentTimeMillis() - lastForegroundPollTimestampMs < 3500L
    }

    // ==========================================
    // RUANG AKSES ADMIN & API SYNC
    // ==========================================

    suspend fun fetchAdminDashboardInitial(): AdminPollResponse = withContext(Dispatchers.IO) {
        val adminToken = getAdminToken()
        val encodedAdminToken = encodedAdminToken()
        // The _t timestamp makes every URL unique, which works with Cache-Control to keep
        // intermediaries from serving a stale dashboard.
        val adminDashUrl = "https://portal.example/api.php?action=admin_dashboard&admin_token=$encodedAdminToken&_t=${System.currentTimeMillis()}"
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
                    extractSystemSyncFromCamerasArray(camerasArray)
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
                        isConnected = true
                    )
                }
            }
        } catch (e: Exception) {}
        // Any failure above (non-2xx, blank body, bad JSON, network error) ends here; the live
        // poll then returns cached data with isConnected = false if it also fails.
        fetchAdminLivePoll()
    }

    suspend fun fetchAdminLivePoll(): AdminPollResponse = withContext(Dispatchers.IO) {
        val adminToken = getAdminToken()
        val encodedAdminToken = encodedAdminToken()
        val adminPollUrl = "https://portal.example/api.php?action=admin_live_poll&admin_token=$encodedAdminToken&_t=${System.currentTimeMillis()}"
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
                        saveCachedIncidents(incidents)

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
                            isConnected = true
                        )
                    }
                }
            }
        } catch (e: Exception) {}
        return@withContext AdminPollResponse(
            incidents = getCachedIncidents(),
            cameras = getCachedCameras(),
            hotlines = getCachedHotlines(),
            announcements = getCachedAnnouncements(),
            settings = getCachedSettings(),
            isConnected = false
        )
    }

    suspend fun updateSosStatus(incident: SosIncident, newStatus: String): Result<List<SosIncident>> = withContext(Dispatchers.IO) {
        val currentCache = getCachedIncidents()
        val updatedCache = currentCache.map {
            val matchesId = it.id == incident.id
            // Also updates other active incidents from the same reporter, case-insensitive; a
            // blank reporter name never matches this way.
            val matchesReporterMerapat = incident.reporterName.isNotBlank() &&
                it.reporterName.equals(incident.reporterName, ignoreCase = true) &&
                it.isDaruratAktif()
            if (matchesId || matchesReporterMerapat) {
                it.copy(status = newStatus)
            } else {
                it
            }
        }
        // The local cache is updated before the server call, so the new status shows even if the
        // request fails.
        saveCachedIncidents(updatedCache)
        // Any status other than "DARURAT AKTIF" counts as closing the incident, so it leaves the
        // responder sets and that change is pushed.
        if (!newStatus.equals("DARURAT AKTIF", ignoreCase = true)) {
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
        val logsFromServer = postAdminActionAndParseLogs("update_sos_status", payload)

        // The result is always success; server logs replace the cache when returned, otherwise the
        // locally updated cache is returned.
        if (logsFromServer != null) {
            saveCachedIncidents(logsFromServer)
            Result.success(logsFromServer)
        } else {
            Result.success(getCachedIncidents())
        }
    }

}
