package com.example.data.model

import java.net.URLEncoder

data class SosIncident(
    val id: String,
    val category: String,
    val reporterName: String,
    val nearestCameraId: String,
    val nearestCameraName: String,
    val locationDetail: String,
    val status: String,
    val createdAt: String,
    val responderCount: Int = 0,
    val responderNames: List<String> = emptyList()
) {
    fun isDaruratAktif(): Boolean = status.trim().equals("DARURAT AKTIF", ignoreCase = true)
    /**
     * Matches any status that contains the word, not only an exact value, unlike the two checks
     * around it.
     */
    val isDiproses: Boolean get() = status.trim().contains("DIPROSES", ignoreCase = true)
    val isSelesai: Boolean get() = status.trim().equals("SELESAI", ignoreCase = true)

    // Key built from the reporter name and category; falls back to the id when the reporter name has no usable characters
    val canonicalKey: String
        get() {
            // Lowercasing runs before the filter, so capitals are kept while spaces, punctuation
            // and non-ASCII letters are dropped. Reporter "Pos 3" with category "Kebakaran" gives
            // "inc_pos3_kebakara", and every incident with the same reporter and category shares
            // that key.
            val cleanReporter = reporterName.trim().lowercase().replace(Regex("[^a-z0-9]"), "").take(14)
            val cleanKategori = category.trim().lowercase().replace(Regex("[^a-z0-9]"), "").take(8)
            return if (cleanReporter.isNotBlank()) {
                "inc_${cleanReporter}_${cleanKategori}"
            } else {
                "id_${id.trim()}"
            }
        }

    fun isRespondedBy(respondedKeys: Set<String>): Boolean {
        // A response counts when it was recorded under either the id or the canonical key.
        return respondedKeys.contains(id) || respondedKeys.contains(canonicalKey)
    }

    // Extract coordinates from a string like "-6.165440, 106.821180" if it exists inside locationDetail
    fun getExtractedCoordinates(): Pair<Double, Double>? {
        // Both numbers need a decimal point. Only the first pair found is used, and no range is
        // checked.
        val regex = "(-?\\d+\\.\\d+)\\s*,\\s*(-?\\d+\\.\\d+)".toRegex()
        val match = regex.find(locationDetail) ?: return null
        val lat = match.groupValues.getOrNull(1)?.toDoubleOrNull() ?: return null
        val lng = match.groupValues.getOrNull(2)?.toDoubleOrNull() ?: return null
        return Pair(lat, lng)
    }

    // Build a detailed Google Maps navigation URL using the extracted coordinates or query
    fun buildGoogleMapsRouteUrl(): String {
        val coords = getExtractedCoordinates()
        if (coords != null) {
            val (lat, lng) = coords
            return "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng&travelmode=driving"
        }

        // Check if there's a direct http(s) link inside locationDetail
        val urlRegex = "https?://[^\\s)]+".toRegex()
        // The link ends at whitespace or at a closing parenthesis.
        val existingUrl = urlRegex.find(locationDetail)?.value
        if (!existingUrl.isNullOrBlank()) {
            return existingUrl
        }

        // Fallback to a text search on the location detail, or the reporter name if it is blank
        val encodedQuery = runCatching {
            URLEncoder.encode(locationDetail.ifBlank { reporterName }, "UTF-8")
        }.getOrDefault("")
        return "https://www.google.com/maps/search/?api=1&query=$encodedQuery"
    }
}
