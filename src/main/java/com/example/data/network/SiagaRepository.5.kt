package com.example.data.network

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.HotlineContact
import com.example.data.model.SosIncident
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SiagaRepository(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("siaga_cache", Context.MODE_PRIVATE)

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
            put("role", hotline.name)
            put("name", hotline.roleDescription.ifBlank { hotline.name })
            put("phone", hotline.phone)
            // The WhatsApp number is sent under both "wa" and "whatsapp".
            put("wa", hotline.whatsapp)
            put("whatsapp", hotline.whatsapp)
            put("badge", hotline.badge)
            put("admin_token", getAdminToken())
        }
        postAdminAction("save_hotline", payload)
        Result.success(hotlines)
    }

    suspend fun deleteHotline(hotlineId: String): Result<List<HotlineContact>> = withContext(Dispatchers.IO) {
        // An unknown id leaves the list unchanged, but the delete is still posted.
        val hotlines = getCachedHotlines().filter { it.id != hotlineId }
        saveCachedHotlines(hotlines)
        val payload = JSONObject().apply {
            put("id", hotlineId.toIntOrNull() ?: hotlineId)
            put("admin_token", getAdminToken())
        }
        postAdminAction("delete_hotline", payload)
        Result.success(hotlines)
    }

    fun getRespondedIncidentIds(): Set<String> =
        synchronized(merapatLock) {
            val cached = memRespondedKeys
            // The cache is built only once per process. Later changes must assign memRespondedKeys
            // directly, as the migrate, remove and clear helpers do.
            if (cached == null) {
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
        memResponderDeviceSets = map
        return map
    }
    private fun saveResponderDeviceSetsMapLocked(map: Map<String, Set<String>>) {
        val root = JSONObject()
        map.forEach { (incidentKey, devices) ->
            if (devices.isNotEmpty()) {
                val arr = org.json.JSONArray()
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

    fun getResponderCountForIncident(incident: SosIncident): Int =
        synchronized(merapatLock) {
            val uniqueDeviceCount = getResponderDevicesForIncidentLocked(incident).size
            val legacyAggregateCount = getLocalRespondersCountMap()[incident.id] ?: 0
            // The larger of the distinct-device count and the stored aggregate count.
            maxOf(uniqueDeviceCount, legacyAggregateCount)
        }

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

    companion object {
        /**
         * These live in the companion, so the lock and caches are shared by every repository
         * instance in the process.
         */
        private val merapatLock = Any()
        @Volatile private var memRespondedKeys: Set<String>? = null
        @Volatile private var memResponderDeviceSets: MutableMap<String, MutableSet<String>>? = null
        @Volatile var lastForegroundPollTimestampMs: Long = 0L
        fun isForegroundActivelyPolling(): Boolean =
            System.currentTimeMillis() - lastForegroundPollTimestampMs < 3_500
    }
}
