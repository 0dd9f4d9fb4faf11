package com.example.data.network

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.CctvCamera
import com.example.data.model.SosIncident
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SiagaRepository(private val context: Context, private val prefs: SharedPreferences) {
    companion object {
        /**
         * Volatile so a write from one thread is seen by others.
         */
        @Volatile
        var lastForegroundPollTimestampMs: Long = 0L

        fun isForegroundActivelyPolling(): Boolean {
            // Polling counts as active only if the last foreground poll was under 3500 ms ago:
            // 3000 ms ago gives true, 4000 ms gives false. The initial 0 gives false.
            return (System.currentTimeMillis() - lastForegroundPollTimestampMs) < 3500L
        }
    }

    suspend fun processAllActiveSos(): Result<List<SosIncident>> = withContext(Dispatchers.IO) {
        // Every active emergency is marked as being handled locally first
        val updatedLocal = cachedIncidents.map { incident ->
            if (incident.isDaruratAktif) {
                incident.copy(status = "DIPROSES POS RONDA")
            } else {
                incident
            }
        }
        // The local cache is written before any network call, so the change survives when the
        // server is unreachable.
        saveCachedIncidents(updatedLocal)

        clearAllActiveResponderState()

        pushMerapatSyncToServer()

        val payload = JSONObject().apply {
            put("admin_token", adminToken)
            put("status", "DIPROSES POS RONDA")
        }
        val serverLogs = postAdminActionAndParseLogs("process_all_active_sos", payload)
        if (serverLogs != null) {
            // The server list replaces the local one, but active entries are still forced to the handled status
            val forcedNonActive = serverLogs.map { incident ->
                if (incident.isDaruratAktif) {
                    incident.copy(status = "DIPROSES POS RONDA")
                } else {
                    incident
                }
            }
            saveCachedIncidents(forcedNonActive)
            Result.success(forcedNonActive)
        } else {
            // A null server reply falls back to the local list, so this method always returns
            // success.
            Result.success(updatedLocal)
        }
    }

    suspend fun clearResolvedSos(): Result<List<SosIncident>> = withContext(Dispatchers.IO) {
        val remainingLocal = cachedIncidents.filter { !it.isSelesai }
        saveCachedIncidents(remainingLocal)

        val payload = JSONObject().apply {
            put("admin_token", adminToken)
        }
        val serverLogs = postAdminActionAndParseLogs("clear_resolved_sos", payload)
        if (serverLogs != null) {
            saveCachedIncidents(serverLogs)
            Result.success(serverLogs)
        } else {
            Result.success(remainingLocal)
        }
    }

    suspend fun saveCamera(camera: CctvCamera): Result<List<CctvCamera>> = withContext(Dispatchers.IO) {
        val current = cachedCameras.toMutableList()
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
            put("url", camera.streamUrl)
            put("stream_url", camera.streamUrl)
            put("locationDesc", camera.areaDescription)
            put("description", camera.areaDescription)
            put("admin_token", adminToken)
        }
        // The server result is ignored; the locally updated list is returned either way.
        postAdminAction("save_camera", payload)

        Result.success(current)
    }

    suspend fun deleteCamera(cameraId: String): Result<List<CctvCamera>> = withContext(Dispatchers.IO) {
        // An unknown id leaves the list unchanged, but the delete is still posted.
        val current = cachedCameras.filter { !it.id.equals(cameraId, ignoreCase = true) }
        saveCachedCameras(current)

        val payload = JSONObject().apply {
            put("id", cameraId)
            put("admin_token", adminToken)
        }
        postAdminAction("delete_camera", payload)

        Result.success(current)
    }
}
