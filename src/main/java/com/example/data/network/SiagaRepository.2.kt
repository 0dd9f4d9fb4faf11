package com.example.data.network

import android.content.SharedPreferences
import com.example.data.model.CctvCamera
import com.example.data.model.SosIncident
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.math.max

class SiagaRepository(private val prefs: SharedPreferences) {

    companion object {
        @Volatile
        var lastForegroundPollTimestampMs: Long = 0L

        // True while the foreground screen has polled within the last 3.5 seconds
        fun isForegroundActivelyPolling(): Boolean =
            System.currentTimeMillis() - lastForegroundPollTimestampMs < 3500L
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private val httpClient = OkHttpClient()

    /**
     * Marks local active alarms that are no longer active on the server as processed
     * and merges the server's active alerts into the local cache.
     */
    private fun syncLocalCacheWithServerActiveAlerts(serverActiveAlerts: List<SosIncident>) {
        val currentLocal = getCachedIncidents()
        val updatedLocal = if (serverActiveAlerts.isEmpty()) {
            clearAllActiveResponderState()
            if (currentLocal.none { it.isDaruratAktif() }) return
            currentLocal.map { 
                if (it.isDaruratAktif()) {
                    it.copy(status = "DIPROSES POS RONDA")
                } else it 
            }
        } else {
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
                val existingIdx = updated.indexOfFirst { 
                    it.id == serverAlert.id || (it.isDaruratAktif() && it.canonicalKey == serverAlert.canonicalKey)
                }
                if (existingIdx >= 0) {
                    val existing = updated[existingIdx]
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
                    updated.add(0, serverAlert.copy(responderCount = restoredResponders))
                }
            }
            updated
        }
        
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
        return@withContext triggerSosRequest(category, reporterName, nearestCamera, locationDetail)
    }

    suspend fun loginAdmin(username: String, password: String): Result<String> = withContext(Dispatchers.IO) {
        val payload = JSONObject()
        payload.put("username", username.trim())
        payload.put("password", password)
        try {
            val request = Request.Builder()
                .url("https://siaga-server.example/api.php?action=admin_login")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            httpClient.newCall(request).execute().use { response ->
                val bodyString = response.body?.string() ?: ""
                if (response.isSuccessful && bodyString.isNotBlank()) {
                    val responseObj = JSONObject(bodyString)
                    val isSuccess = responseObj.optBoolean("success", false) || 
                                    responseObj.optString("status").equals("ok", ignoreCase = true) ||
                                    responseObj.has("admin_token") || 
                                    responseObj.has("token")
                    
                    if (isSuccess) {
                        var token = responseObj.optString(
                            "admin_token",
                            responseObj.optString("token", "default-trusted-admin-session")
                        )
                        if (token.isBlank()) token = "default-trusted-admin-session"
                        saveAdminSession(token, username.trim())
                        return@withContext Result.success(token)
                    } else {
                        val msg = responseObj.optString("message", responseObj.optString("error", "Username atau password tidak valid"))
                        // Server rejected the login: accept 'admin' with the locally saved password
                        if (username.trim() == "admin" && password == getSavedAdminPassword()) {
                            val defaultToken = "default-trusted-admin-session"
                            saveAdminSession(defaultToken, username.trim())
                            return@withContext Result.success(defaultToken)
                        }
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

        Result.failure(IllegalArgumentException("Login gagal. Gunakan username 'admin' dan password yang benar."))
    }

    private fun getSavedAdminPassword(): String {
        return prefs.getString("local_admin_password", "admin123") ?: "admin123"
    }
}
