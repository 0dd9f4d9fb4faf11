/*
 * Sends an SOS report to the server on the IO dispatcher and returns the incident the caller
 * should show. It builds a provisional incident locally and posts it as JSON. If the response
 * carries active alerts, the first one is used. Otherwise it polls the live alerts feed for a
 * match, and if none matches the provisional incident is kept. A failure while building or sending
 * the request yields Result.failure; otherwise the incident is broadcast through FcmManager and
 * the result is success.
 */
package com.example.data.network

import com.example.data.model.CctvCamera
import com.example.data.model.SosIncident
import com.example.util.FcmManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SiagaRepository.triggerSosWithContext(
    locationDetail: String,
    category: String,
    reporterName: String,
    nearestCamera: CctvCamera
): Result<SosIncident> = withContext(Dispatchers.IO) {
    // The 'WIB' suffix is literal text, while the clock reading uses the JVM default time zone.
    val locale = Locale("id", "ID")
    val timestamp = SimpleDateFormat("dd MMM yyyy, HH:mm:ss 'WIB'", locale).format(Date())

    // Ekstrak latitude/longitude jika terdapat pola GPS di locationDetail
    val gpsRegex = """GPS:\s*([-+]?\d+\.?\d*),\s*([-+]?\d+\.?\d*)""".toRegex()
    // For "Jl. X, GPS: -6.2, 106.8" the groups are "-6.2" and "106.8"; with no match both strings
    // stay empty and are still sent.
    val matchResult = gpsRegex.find(locationDetail)
    val latStr = matchResult?.groupValues?.getOrNull(1) ?: ""
    val lngStr = matchResult?.groupValues?.getOrNull(2) ?: ""

    // The millisecond id is provisional. It is replaced by the server's id or by a matched live
    // alert when either is available.
    var finalActiveIncident = SosIncident(
        id = System.currentTimeMillis().toString(),
        category = category,
        reporterName = reporterName.trim(),
        nearestCameraId = nearestCamera.id,
        nearestCameraName = nearestCamera.name,
        locationDetail = locationDetail.trim(),
        status = "DARURAT AKTIF",
        createdAt = timestamp
    )

    try {
        // The same values go out under several key spellings. The FCM token is added only when one
        // is stored locally.
        val payloadJson = JSONObject().apply {
            put("category", category)
            put("reporter", reporterName.trim())
            put("reporter_name", reporterName.trim())
            put("location", locationDetail.trim())
            put("location_detail", locationDetail.trim())
            put("latitude", latStr)
            put("longitude", lngStr)
            put("cameraId", nearestCamera.id)
            put("camera_id", nearestCamera.id)
            put("nearest_camera_id", nearestCamera.id)
            put("cameraName", nearestCamera.name)
            put("nearest_camera_name", nearestCamera.name)
            put("nearest_camera", nearestCamera.name)
            put("cameraUrl", nearestCamera.streamUrl)
            put("nearest_camera_url", nearestCamera.streamUrl)
            put("status", "DARURAT AKTIF")
            put("timestamp", timestamp)
            put("fcm_broadcast", true)
            put("fcm_topic", "siaga_warga_sos")
            val currentFcmToken = FcmManager.getLocalFcmToken(context)
            if (!currentFcmToken.isNullOrBlank()) {
                put("fcm_token", currentFcmToken)
            }
        }

        // The no-store header asks caches along the way not to keep this POST or its response.
        val request = Request.Builder()
            .url("${SiagaRepository.BASE_API_URL}?action=trigger_sos")
            .header("Cache-Control", "no-store")
            .post(payloadJson.toString().toRequestBody(jsonMediaType))
            .build()

        // The use block closes the response; a missing body is treated as empty, so nothing is
        // parsed from it.
        httpClient.newCall(request).execute().use { response ->
            val bodyString = response.body?.string() ?: ""
            if (response.isSuccessful && bodyString.isNotBlank()) {
                try {
                    // Any error from here to the early return is swallowed, and control moves on
                    // to polling.
                    val rootObj = JSONObject(bodyString)
                    // "id" is only consulted when "incident_id" is present but blank
                    val returnedId = rootObj.opt("incident_id")?.toString()?.ifBlank { rootObj.opt("id")?.toString() ?: "" }
                        ?: ""

                    // A blank returned id leaves the local millisecond id in place.
                    if (returnedId.isNotBlank()) {
                        finalActiveIncident = finalActiveIncident.copy(id = returnedId)
                    }

                    val alertsArr = rootObj.optJSONArray("active_alerts")
                    val parsedAlerts = parseIncidentsArray(alertsArr)
                    if (parsedAlerts.isNotEmpty()) {
                        // When alerts come back, the first parsed alert is returned instead of the
                        // provisional incident, so the copied id is not used on this path.
                        val selectedRelevantAlert = parsedAlerts.first()
                        syncLocalCacheWithServerActiveAlerts(parsedAlerts)
                        val settings = getCachedSettings()
                        FcmManager.broadcastSosViaFcm(
                            context,
                            selectedRelevantAlert,
                            settings.fcmServerKey,
                            settings.fcmTopic
                        )
                        // This early return skips the broadcast and the cache insert below,
                        // because the local cache was already synced with the server list.
                        return@withContext Result.success(selectedRelevantAlert)
                    }
                } catch (e: Throwable) {
                    // ignore parsing error, will fallback to polling
                }
            }
        }

        // Request telah dikirim, polling endpoint LIVE untuk mencari insiden yang cocok
        try {
            // Polling failures are ignored, leaving the provisional or id-updated incident as the
            // result.
            val polledAlerts = fetchLivePublicAlerts().activeAlerts
            // Only a live alert matching by canonicalKey or by case-insensitive reporter name is
            // taken; otherwise the temporary incident stays.
            val matchedIncident = polledAlerts.firstOrNull { it.canonicalKey == finalActiveIncident.canonicalKey || it.reporterName.equals(finalActiveIncident.reporterName, true) }
            if (matchedIncident != null) {
                finalActiveIncident = matchedIncident
            }
        } catch (e: Throwable) {
            // fallback to temporary state
        }
    } catch (e: Exception) {
        // Network request failed: the SOS did not reach the server
        return@withContext Result.failure(e)
    }

    // Siarkan insiden via FCM lalu simpan ke cache lokal bila belum ada
    val settings = getCachedSettings()
    // This runs on every path except the early returns above.
    FcmManager.broadcastSosViaFcm(
        context,
        finalActiveIncident,
        settings.fcmServerKey,
        settings.fcmTopic
    )

    // The incident is prepended only when its id is not already cached, and the list is saved only
    // in that case.
    val updatedList = getCachedIncidents().toMutableList()
    if (updatedList.none { it.id == finalActiveIncident.id }) {
        updatedList.add(0, finalActiveIncident)
        saveCachedIncidents(updatedList)
    }
    // Once the request went out the result is success; an unmatched incident keeps its local
    // millisecond id.
    return@withContext Result.success(finalActiveIncident)
}
