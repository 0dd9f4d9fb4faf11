/*
 * Checks the rules under the repository and helpers directly, with no screen involved, each test
 * starting from a fresh stub server and a repository bound to the application. Some tests seed the
 * repository's shared preferences by hand to set up a cache, then read back what the repository
 * parsed or stored. Others act as a second client through post to change server state, which the
 * repository picks up on its next poll. Stopping the server partway through a test exercises the
 * offline paths.
 */
package com.example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.CctvCamera
import com.example.data.model.SosIncident
import com.example.data.network.SiagaRepository
import com.example.stubs.SiagaStubServer
import com.example.ui.components.CctvWebViewPool
import com.example.util.EmergencyNotificationHelper
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules beneath the jobs: parsing, caches, incidents, responder sets, filters, admin login, notifications. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private lateinit var server: SiagaStubServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file the repository keeps its cached JSON in, under keys such as
     * cached_incidents_json.
     */
    private val prefs get() = app.getSharedPreferences("siaga_warga_persistent_prefs", Context.MODE_PRIVATE)
    private lateinit var repository: SiagaRepository

    @Before
    fun setUp() {
        server = SiagaTestSupport.startStub()
        repository = SiagaRepository(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Only id, reporter, status, location and responder count vary. Category, nearest camera and
     * the other positional fields stay fixed.
     */
    private fun incident(id: String, reporter: String, status: String = "DARURAT AKTIF", location: String = "-", responders: Int = 0) =
        SosIncident(id, "🔥 Kebakaran / Asap", reporter, "rt2rw3", "Pos RT 02", location, status, "Baru saja", responders)

    /** Another client of the same backend (an admin device), posting straight to api.php. */
    private fun post(action: String, body: JSONObject, token: String? = null): JSONObject {
        // The admin token goes into the query string only when one is given. A response body that
        // is not JSON makes JSONObject throw and fails the test.
        val url = server.apiUrl + "?action=$action" + (token?.let { "&admin_token=$it" } ?: "")
        val request = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // use closes the response once its body has been read.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /**
     * Logs in with the default admin credentials on the stub and returns the session token that
     * admin-only actions need.
     */
    private fun adminToken() = post("admin_login", JSONObject().put("username", "admin").put("password", "admin123")).getString("admin_token")

    @Test
    fun cachedListsParseWithTheirFallbacks() {
        // Each list mixes valid entries with ones the parser must drop. The single() and size
        // checks below therefore prove both what is kept and what is skipped.
        prefs.edit()
            .putString("cached_cameras_json", JSONArray()
                .put(JSONObject().put("camera_id", "gerbang").put("title", "Gerbang Utama").put("category", "Balai Desa"))
                .put(JSONObject().put("id", "__siaga_merapat__").put("locationDesc", "1:abc"))
                .put(JSONObject().put("id", "sync2").put("category", "__SYSTEM_SYNC__"))
                .put(JSONObject().put("name", "tanpa id")).toString())
            .putString("cached_hotlines_json", JSONArray()
                .put(JSONObject().put("role", "Linmas").put("name", "Pak RT").put("phone", "(021) 555-0100"))
                .put(JSONObject().put("name", "Bidan Desa").put("description", "Persalinan").put("wa", "62811"))
                .put(JSONObject().put("phone", "123")).toString())
            .putString("cached_announcements_json", JSONArray()
                .put(JSONObject().put("isi", "Ronda malam ini"))
                .put(JSONObject().put("title", " ").put("message", "")).toString())
            .putString("cached_settings_json", JSONObject().put("whatsapp_pos_ronda", "").put("fcm_topic", "rt02").toString())
            .apply()

        // Only the first camera survives. The sync row is dropped by its id, the system sync entry
        // by its category, and the entry with no id for lacking one. The stream link is built from
        // the camera id.
        val camera = repository.getCachedCameras().single()
        assertEquals(listOf("gerbang", "Gerbang Utama", "https://media.warga.example/live/play.html?id=gerbang"), listOf(camera.id, camera.name, camera.streamUrl))
        // The first hotline takes role as its name and name as its description, and its phone
        // keeps only digits, with brackets, spaces and dashes removed. The second reads name,
        // description and wa. The entry with only a phone is dropped.
        val (linmas, bidan) = repository.getCachedHotlines()
        assertEquals(listOf("Linmas", "Pak RT", "0215550100"), listOf(linmas.name, linmas.roleDescription, linmas.whatsapp))
        assertEquals(listOf("Bidan Desa", "Persalinan", "62811"), listOf(bidan.name, bidan.roleDescription, bidan.whatsapp))
        assertEquals(2, repository.getCachedHotlines().size)
        // A body stored under isi gets the default title. The entry with a blank title and an
        // empty message is dropped.
        val info = repository.getCachedAnnouncements().single()
        assertEquals("Info Warga RT/RW" to "Ronda malam ini", info.title to info.message)
        // An empty Pos Ronda number falls back to the default one, while the topic is read exactly
        // as stored.
        assertEquals("6281234567890" to "rt02", repository.getCachedSettings().let { it.whatsappPosRonda to it.fcmTopic })
    }

    @Test
    fun cachesCapIncidentsAndFallBackOnlyWhenEmpty() {
        // Thirty-five incidents go in and thirty are stored, with the first one still first. The
        // cap therefore keeps the head of the list in its given order.
        repository.saveCachedIncidents((1..35).map { incident("$it", "Warga $it") })
        assertEquals(30, JSONArray(prefs.getString("cached_incidents_json", null)).length())
        assertEquals("1", repository.getCachedIncidents().first().id)

        // Starting a stub resets the repository's in-memory caches, and stopping it at once leaves
        // no server. The new repositories below therefore read only the emptied preferences.
        SiagaTestSupport.startStub().stop()
        prefs.edit().putString("cached_cameras_json", "[]").putString("cached_hotlines_json", "[]")
            .putString("cached_announcements_json", "[]").apply()
        // Empty stored lists fall back to defaults for cameras and hotlines (six hotlines).
        // Announcements have no default and stay empty.
        assertEquals(CctvCamera.defaultCameras(), SiagaRepository(app).getCachedCameras())
        assertEquals(6, SiagaRepository(app).getCachedHotlines().size)
        assertTrue(SiagaRepository(app).getCachedAnnouncements().isEmpty())
    }

    @Test
    fun offlinePollsFallBackToTheCache() = runBlocking {
        repository.saveCachedIncidents(listOf(incident("9", "Pak Budi"), incident("8", "Bu Wati", status = "SELESAI")))
        server.stop()
        // With the server down, the public poll reports offline and returns only the cached
        // incidents still active, dropping the closed one. The admin dashboard returns every
        // cached incident in cache order.
        val public = repository.fetchLivePublicAlerts()
        assertFalse(public.isOnline)
        assertEquals(listOf("9"), public.activeAlerts.map { it.id })
        val admin = repository.fetchAdminDashboardInitial()
        assertFalse(admin.isOnline)
        assertEquals(listOf("9", "8"), admin.incidents.map { it.id })
    }

    @Test
    fun incidentKeysCoordinatesAndRoutes() {
        val gps = incident("1", "Pos 3!", location = "Blok C — GPS: -6.165440, 106.821180")
        // The key is built from the reporter, lower-cased with spaces and punctuation removed
        // ("Pos 3!" gives pos3), joined to a shortened category. A reporter with nothing left,
        // such as " ! ", falls back to id_ followed by the id.
        assertEquals("inc_pos3_kebakara", gps.canonicalKey)
        assertEquals("id_5", incident("5", " ! ").canonicalKey)
        // isRespondedBy matches on the canonical key, so a set holding only another incident's
        // bare id does not count.
        assertTrue(gps.isRespondedBy(setOf("inc_pos3_kebakara")))
        assertFalse(gps.isRespondedBy(setOf("2")))
        // Coordinates are found after "GPS:" even when text comes before it. The route link prints
        // them as doubles, so trailing zeros disappear.
        assertEquals(-6.16544 to 106.82118, gps.getExtractedCoordinates())
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-6.16544,106.82118&travelmode=driving", gps.buildGoogleMapsRouteUrl())
        // A link inside the location is returned as it stands. A location with neither a link nor
        // coordinates becomes a search query, URL-encoded with + for spaces and %2C for commas.
        assertEquals("https://maps.example/p/1", incident("2", "A", location = "Lihat (https://maps.example/p/1)").buildGoogleMapsRouteUrl())
        assertNull(incident("3", "A", location = "Gang 5, RT 2").getExtractedCoordinates())
        assertEquals("https://www.google.com/maps/search/?api=1&query=Gang+5%2C+RT+2", incident("3", "A", location = "Gang 5, RT 2").buildGoogleMapsRouteUrl())
    }

    @Test
    fun serverAlertsReplaceLocalOnesAndCarryTheirResponders() = runBlocking {
        // Kept only here, under a local id; this device responds to it while offline.
        val local = incident(System.currentTimeMillis().toString(), "Pak Darto", location = "Gang Mawar")
        repository.saveCachedIncidents(listOf(local, incident("old", "Bu Lastri")))
        server.stop()
        // Offline, the response is still counted locally, giving 1; a second response from the
        // same device fails.
        assertEquals(1, repository.respondToSosIncident(local).getOrThrow())
        assertTrue(repository.respondToSosIncident(local).isFailure)

        server = SiagaTestSupport.startStub()
        // The stub now holds the same report from the server side, under its own id but with the
        // same category, reporter and location.
        post("trigger_sos", JSONObject().put("category", local.category).put("reporter_name", "Pak Darto").put("location", "Gang Mawar"))
        // The poll matches the server alert to the local one and replaces it in the cache. The
        // server id comes first and inherits the local responder count of 1 and this device's
        // response. The other cached incident, absent from the server's active list, is marked as
        // being processed.
        val alert = repository.fetchLivePublicAlerts().activeAlerts.single()
        val cached = repository.getCachedIncidents()
        assertEquals(listOf(alert.id, "old"), cached.map { it.id })
        assertEquals("DIPROSES POS RONDA", cached[1].status)
        assertEquals(1, cached[0].responderCount)
        assertTrue(repository.hasDeviceResponded(alert))

        // Closing it removes it from the responder sets; with no admin session the server turns it down and the
        // cache, another active one of the same reporter too, stays as it was.
        repository.saveCachedIncidents(cached + incident("twin", "PAK DARTO"))
        assertTrue(repository.updateSosStatus(alert, "SELESAI").isFailure)
        assertEquals("DARURAT AKTIF", repository.getCachedIncidents().first { it.id == "twin" }.status)
        assertFalse(alert.id in repository.getRespondedIncidentIds())
    }

    @Test
    fun sosKeepsTheReportersOwnIncidentWhenTheServerAnswersWithoutIt() = runBlocking {
        // Another resident's alert is placed on the server first, so the live list returned after
        // this SOS is not empty but lacks the reporter's own.
        post("trigger_sos", JSONObject().put("reporter_name", "Pak Darto").put("location", "Gang Mawar"))
        // The server turns down a report without a name; its live list holds only another resident's alert.
        val own = repository.triggerSos("🚑 Darurat Medis / Ambulans", " ", null, "Blok C2").getOrThrow()
        // The blank reporter is trimmed to empty, and the reporter's own incident with its typed
        // location is what comes back.
        assertEquals(listOf("", "Blok C2"), listOf(own.reporterName, own.locationDetail))
    }

    @Test
    fun pooledCameraViewReportsToItsLatestCaller() {
        val loaded = mutableListOf<String>()
        // Both calls use the same camera id, the second with a new URL and callback. The
        // page-finished event on the returned view reaches only the later callback.
        CctvWebViewPool.obtainWebView(app, "masjid", "https://stream.example/a") { loaded += "a" }
        val view = CctvWebViewPool.obtainWebView(app, "masjid", "https://stream.example/b") { loaded += "b" }
        shadowOf(view).webViewClient.onPageFinished(view, "https://stream.example/b")
        assertEquals(listOf("b"), loaded)
        // Called with no camera named to keep, after the check is done.
        CctvWebViewPool.releaseAllExcept()
    }

    @Test
    fun respondersPadToTheKnownCountAndMergeFromTheSyncRow() = runBlocking {
        // The copy claims four responders are already known. Responding then returns four: this
        // device fills one slot and placeholder peers fill the rest.
        val alert = repository.triggerSos("🚑 Darurat Medis / Ambulans", "Bu Sri", null, "Blok C2").getOrThrow().copy(responderCount = 4)
        assertEquals(4, repository.respondToSosIncident(alert).getOrThrow())

        // The sync row now carries this device and its placeholder peers; another phone adds two devices.
        val token = adminToken()
        // The sync row travels in the cameras list of the public poll under a reserved id. Its
        // locationDesc holds the incident id, a colon, then the responding device ids separated by
        // commas.
        val row = post("live_public_alerts", JSONObject()).getJSONArray("cameras").let { cams ->
            (0 until cams.length()).map { cams.getJSONObject(it) }.single { it.getString("id") == "__siaga_merapat__" }
        }
        val encoded = row.getString("locationDesc")
        assertTrue(encoded, encoded.startsWith("${alert.id}:") && "peer_3" in encoded)
        // Saving the row back with two new device ids, as another phone would, requires the admin
        // token.
        post("save_camera", JSONObject(row.toString()).put("locationDesc", "${alert.id}:hpbaru1,hpbaru2"), token)
        repository.fetchLivePublicAlerts()
        // The next poll merges the row's two new devices with the four already known, giving 6.
        assertEquals(6, repository.getResponderCountForIncident(alert))
    }

    @Test
    fun camerasMatchEachFilter() {
        // Destructuring takes the first, second and fifth default cameras. The first filter in the
        // list matches every camera, and each other filter matches only some.
        val (rt, balai, _, _, joglo) = CctvCamera.defaultCameras()
        assertTrue(CctvCamera.FILTER_CATEGORIES.all { rt.matchesFilter(it) == (it in listOf(CctvCamera.FILTER_ALL, CctvCamera.FILTER_RTRW)) })
        assertEquals(listOf(true, false, true, false), CctvCamera.FILTER_CATEGORIES.map { balai.matchesFilter(it) })
        assertEquals(listOf(true, false, false, true), CctvCamera.FILTER_CATEGORIES.map { joglo.matchesFilter(it) })
        // A filter name that is not in the list still matches this camera.
        assertTrue(balai.matchesFilter("Kategori Lain"))
    }

    @Test
    fun adminLoginFallsBackToTheLocalPasswordOnly() = runBlocking {
        // With no session stored no admin token is sent.
        assertEquals("", repository.getAdminToken())
        // Another admin changed the server password: the saved local one still opens the panel.
        post("save_settings", JSONObject().put("new_admin_password", "rahasia99"), adminToken())
        // The server refuses the old password, so login falls back to the saved local one and
        // returns the default admin token.
        assertEquals(SiagaRepository.DEFAULT_ADMIN_TOKEN, repository.loginAdmin("admin", "admin123").getOrThrow())
        // A wrong password while online fails with the server's message; its wording is not
        // checked, only that it is not blank.
        assertTrue(repository.loginAdmin("admin", "salah").exceptionOrNull()!!.message!!.isNotBlank())
        server.stop()
        // Offline, the username is compared without regard to case, and a wrong password gets the
        // fixed local message.
        assertTrue(repository.loginAdmin("ADMIN", "admin123").isSuccess)
        assertEquals("Login gagal. Gunakan username 'admin' dan password yang benar.", repository.loginAdmin("admin", "salah").exceptionOrNull()!!.message)
    }

    @Test
    fun notificationsPopOncePerAlertAndClearWhenNoneIsLeft() {
        val helper = EmergencyNotificationHelper(app)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val first = incident("1", "Pak Budi")
        // Nothing shows without permission; the alert pops up once it is granted.
        helper.syncActiveAlertsAndNotify(listOf(first), "0812")
        assertTrue(nm.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The return value is true only when a new active alert was shown. Repeating the same
        // alert gives false, and so does adding one that is already closed.
        assertTrue(helper.syncActiveAlertsAndNotify(listOf(first), "0812"))
        assertFalse(helper.syncActiveAlertsAndNotify(listOf(first, incident("2", "Bu Ani", status = "SELESAI")), "0812"))
        assertTrue(helper.syncActiveAlertsAndNotify(listOf(first, incident("3", "Bu Ani")), "0812"))
        // The second active alert joins the first, and two notifications are now posted.
        assertEquals(2, nm.allNotifications.size)
        // An empty list shows nothing new and clears every notification.
        assertFalse(helper.syncActiveAlertsAndNotify(emptyList(), "0812"))
        assertTrue(nm.allNotifications.isEmpty())
    }
}
