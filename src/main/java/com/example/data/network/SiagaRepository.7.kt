package com.example.data.network

import android.content.Context
import android.content.SharedPreferences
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
import kotlin.random.Random

class SiagaRepository(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("siaga_sentinel_prefs", Context.MODE_PRIVATE)

    // Shared OkHttpClient for all requests
    internal val httpClient: OkHttpClient = OkHttpClient()

    internal val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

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
            put("responder_count", finalMergedCount)
        }
        try {
            val req = Request.Builder()
                .url("https://backend.example/api.php?action=respond_sos")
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

    suspend fun saveAnnouncement(title: String, message: String, category: String, author: String = "Pengurus RT/RW"): Result<List<WargaAnnouncement>> = withContext(Dispatchers.IO) {
        // Local cache insertion
        val current = getCachedAnnouncements().toMutableList()
        val newAnn = WargaAnnouncement(
            id = "LOCAL_ANN-${System.currentTimeMillis()}",
            title = title,
            message = message,
            category = category,
            author = author,
            timestamp = System.currentTimeMillis()
        )
        // Index 0 keeps the newest announcement first.
        current.add(0, newAnn)
        saveCachedAnnouncements(current)

        // Give the queued announcement a negative placeholder ID
        val queueId = -(Random.nextInt(100000, 999999))
        val localFetchList = getCachedAnnouncements().map { if (it.id == newAnn.id) it.copy(id = queueId.toString()) else it }
        saveCachedAnnouncements(localFetchList)

        Result.success(localFetchList)
    }

    suspend fun deleteAnnouncement(announcementId: String): Result<List<WargaAnnouncement>> = withContext(Dispatchers.IO) {
        // 1. Optimistic local cached deletion
        val currentCached = getCachedAnnouncements().filter { it.id != announcementId }
        saveCachedAnnouncements(currentCached)

        // 2. Push the delete action to the server
        val payload = JSONObject().apply {
            put("id", announcementId)
            put("admin_token", getAdminToken())
        }
        postAdminAction("delete_announcement", payload)

        // The returned list is the one filtered before the server call.
        Result.success(currentCached)
    }

    /**
     * Members here are shared by every repository instance, so one lock guards all of them.
     */
    companion object {
        @Volatile
        private var memRespondedKeys: Set<String>? = null

        // Guards the responder device sets and counters
        private val merapatLock = Any()

        /**
         * A poll 2000 ms ago counts as active; one 3500 ms ago does not.
         */
        @Volatile
        var lastForegroundPollTimestampMs: Long = 0L

        // True while the foreground screen has polled within the last 3.5 seconds
        fun isForegroundActivelyPolling(): Boolean =
            System.currentTimeMillis() - lastForegroundPollTimestampMs < 3500L
    }
}
