package com.example.data.network

import android.content.SharedPreferences
import com.example.data.model.WargaAnnouncement
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class SiagaRepository(
    private val prefs: SharedPreferences,
    private val httpClient: OkHttpClient,
    private val jsonMediaType: MediaType
) {
    companion object {
        private val merapatLock = Any()

        @Volatile
        var lastForegroundPollTimestampMs = 0L

        fun isForegroundActivelyPolling(): Boolean {
            // Foreground polling counts as active only while the last poll is under 3500 ms old.
            return System.currentTimeMillis() - lastForegroundPollTimestampMs < 3500L
        }
    }

    // ====================================================================================
    // RESPONDER DEDUP LOGIC (1 DEVICE SATU KALI SAJA)
    // ====================================================================================

    private fun encodeResponderSetsCompact(): String {
        // The lock lives in the companion object, so every repository instance shares it with the
        // merge below.
        synchronized(merapatLock) {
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
                encodedEntries.add("$safeId:$devicePart")
            }
            return encodedEntries.joinToString("|").take(240)
        }
    }

    private fun decodeAndMergeRemoteResponderSets(encoded: String) {
        synchronized(merapatLock) {
            val map = getResponderDeviceSetsMapLocked()
            var changed = false
            val deviceShortHash = getDeviceShortHash()
            val currentlyResponded = getRespondedIncidentIds()

            if (encoded.isNotBlank()) {
                encoded.split("|").forEach { entryStr ->
                    val parts = entryStr.split(":")
                    // Entries that do not split into exactly one id and one device list are
                    // ignored.
                    if (parts.size == 2) {
                        val reportId = parts[0].trim()
                        if (reportId.isNotBlank()) {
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

    private fun extractSystemSyncFromCamerasArray(array: JSONArray?) {
        if (array == null || array.length() == 0) return
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // The id comes from "id", falling back to "camera_id" when that is blank.
            val camId = (obj.opt("id")?.toString()?.trim() ?: "").ifBlank { obj.optString("camera_id", "").trim() }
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
                        val parsedList = parseAnnouncementsArray(org.json.JSONArray(locDesc))
                        if (parsedList.isNotEmpty()) {
                            saveCachedAnnouncements(parsedList)
                        }
                    }
                }
            }
        }
    }

    private fun syncPublicCamerasCarrierOnly() {
        // The timestamp parameter makes each URL unique, so no cached response is reused.
        val carrierUrl = "https://warga-hub.example/api.php?action=live_public_alerts&_t=${System.currentTimeMillis()}"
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
        val authToken = ensureBackgroundSyncToken()
        // The token is URL-encoded for the query string and also sent raw in the header and body.
        val safeTokenPart = URLEncoder.encode(authToken, "UTF-8")
        val payload = JSONObject().apply {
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
                .url("https://warga-hub.example/api.php?action=save_camera&admin_token=$safeTokenPart")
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
    private fun getLocalRespondersCountMap(): Map<String, Int> {
        // A missing preference gives an empty map, and malformed JSON yields an empty or partly
        // filled one.
        val raw = prefs.getString("cached_sos_responders_map_json", null) ?: return mutableMapOf()
        val map = mutableMapOf<String, Int>()
        runCatching {
            val json = JSONObject(raw)
            json.keys().forEach { key -> map[key] = json.optInt(key, 0) }
        }
        return map
    }

    private fun saveLocalRespondersCountMap(map: Map<String, Int>) {
        val json = JSONObject()
        map.forEach { (k, v) -> json.put(k, v) }
        writeStringPrefIfChanged("cached_sos_responders_map_json", json.toString())
    }

}
