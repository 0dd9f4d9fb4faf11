/*
 * Drives the resident screens of MainActivity through the Compose test APIs under Robolectric,
 * with the stub server started before the activity and stopped after it. Other phones and the
 * admin are played by api, which talks straight to the stub, while the screen is observed through
 * test tags and visible text. Every wait goes through waitFor, which settles Compose, checks the
 * condition, then advances the main looper. Actions the app hands to other apps, such as dialing
 * or WhatsApp, are read back as started-activity intents, and permission requests are answered by
 * hand.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.service.SiagaBackgroundMonitorService
import com.example.stubs.SiagaStubServer
import com.example.ui.viewmodel.SiagaViewModel
import com.example.util.AlarmAndLocationHelper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Resident jobs 1 to 10 of shared/JOBS.md, each driven through MainActivity against the stub server. */
@RunWith(AndroidJUnit4::class)
class WargaJobsTest {
    private lateinit var server: SiagaStubServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    // The stub must be up before the activity starts, so its first poll already reaches it.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = SiagaTestSupport.startStub()
        }
        // As the outer rule, this runs last, after the activity rule has finished.
        override fun after() = server.stop()
    }).around(compose)

    /**
     * Sends a GET when no body is given and a POST with the JSON otherwise. The admin_token
     * parameter is always present and is empty without a session. An error status makes
     * inputStream throw, so a refused call fails the test.
     */
    private fun api(action: String, body: JSONObject? = null, token: String = ""): JSONObject {
        val conn = URL("${server.apiUrl}?action=$action&admin_token=$token").openConnection() as HttpURLConnection
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /** A report sent by another resident's phone straight to the server. */
    private fun triggerAtStub(reporter: String, location: String, cameraId: String = "rt2rw3"): String =
        api("trigger_sos", JSONObject().put("category", "🔥 Kebakaran / Asap").put("reporter_name", reporter)
            .put("location_detail", location).put("nearest_camera_id", cameraId)).getString("incident_id")

    /**
     * With no text, the tag alone decides. With text, it may appear as a substring on the tagged
     * node or on any node below it. The unmerged tree keeps tags on nodes that merging would fold
     * into a parent.
     */
    private fun exists(tag: String, text: String? = null): Boolean {
        val matcher = if (text == null) hasTestTag(tag) else
            hasTestTag(tag).and(hasText(text, substring = true).or(hasAnyDescendant(hasText(text, substring = true))))
        return compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Searches for the text anywhere on screen, whatever its tag.
     */
    private fun textShown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Robolectric's main-looper clock stands still unless moved, so the ViewModel's 1.2 s poll
     * delay never ends by itself: each round lets the server answer, then moves the clock on.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Compose settles before the condition is read, so the check sees the latest
            // recomposition.
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) {
                // On timeout the message carries the ViewModel's alert ids and info message, the
                // state the screen was drawn from.
                val state = ViewModelProvider(compose.activity)[SiagaViewModel::class.java].uiState.value
                "timed out; alerts ${state.activeAlerts.map { it.id }}, message ${state.infoMessage}"
            }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun waitTag(tag: String, text: String? = null) = waitFor { exists(tag, text) }

    private fun waitText(text: String) = waitFor { textShown(text) }

    // Clicked through its semantics action: a snackbar or a scroll still settling over the control
    // would otherwise take a positional tap.
    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Scrolls the node into view first, since it may sit outside the visible part of a scrolling
     * column.
     */
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().press()

    /**
     * Waits until the app has started an activity, then takes that intent off Robolectric's list,
     * so the next call sees only a later start.
     */
    private fun nextView(): Intent {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /** Checks that the screen asked for [permission], then gives the system's answer back to it. */
    @Suppress("DEPRECATION") // Robolectric shows no permission dialog; this is the call that carries its answer.
    private fun answerPermission(permission: String, result: Int) {
        // Reads the activity's last permission request and requires it to ask for exactly this one
        // permission.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(permission, request.requestedPermissions.single())
        // The answer carries the request's own code, so the activity's result handler takes it as
        // the reply to that request.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun job1_startShowsWargaScreenWithClockStatusAndTabs() {
        // Opening the activity has already started the background monitor service.
        assertEquals(SiagaBackgroundMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        compose.onNodeWithContentDescription("Logo Siaga").assertExists()
        waitFor {
            // The clock text is read from the node's semantics and must match HH:mm:ss WIB;
            // waiting covers the first tick.
            val clock = compose.onNodeWithTag("header_clock").fetchSemanticsNode().config[SemanticsProperties.Text]
            clock.first().text.matches(Regex("""\d\d:\d\d:\d\d WIB"""))
        }
        // ONLINE appears only once a poll has reached the stub.
        waitTag("header_server_status", "ONLINE")
        listOf("BERANDA", "PANIC_SOS", "HOTLINE", "LIVE_CCTV").forEach { compose.onNodeWithTag("tab_$it").assertExists() }
        compose.onNodeWithText("Penutupan Portal Malam & Ronda Terpadu").assertExists()
        // The README's start command runs this test: show what the first screen holds after the first poll.
        println(compose.onRoot().printToString())
    }

    @Test
    fun job2_alertFromAnotherPhoneShowsAsBannerAndStaysWhenOffline() {
        // The report goes to the server directly, so the banner can only come from the app's own
        // poll.
        val id = triggerAtStub("Pak Darto - Blok A1", "Gang Mawar No. 3")
        waitTag("emergency_banner_$id", "Pak Darto - Blok A1")
        compose.onNodeWithText("Gang Mawar No. 3").assertExists()

        server.stop()
        // Once a poll fails the header shows OFFLINE, yet the banner stays, built from the cached
        // alert.
        waitTag("header_server_status", "OFFLINE")
        assertTrue(exists("emergency_banner_$id"))
    }

    @Test
    fun job3_panicSosValidatesThenSendsAndComesBackAsActiveAlert() {
        // The header panic button opens the form, and submitting it empty shows both
        // required-field errors.
        compose.onNodeWithTag("btn_header_panic").press()
        waitText("Silakan isi Nama Pelapor & Blok Rumah")
        tap("btn_submit_sos")
        waitText("Wajib diisi! Masukkan Nama Pelapor & Blok Rumah.")
        assertTrue(textShown("Wajib diisi! Masukkan Detail Lokasi atau klik Ambil GPS Otomatis."))

        tap("sos_category_medis")
        compose.onNodeWithTag("input_reporter").performScrollTo().performTextInput("Bu Sri - Blok C2")
        compose.onNodeWithTag("input_location").performScrollTo().performTextInput("Depan musala")
        tap("btn_submit_sos")
        // The stub's first incident gets id 1, so the banner tag is known in advance.
        waitTag("emergency_banner_1", "🚑 Darurat Medis / Ambulans")
        // The server's copy proves the typed reporter and location were sent exactly as given.
        val sent = api("live_public_alerts").getJSONArray("active_alerts").getJSONObject(0)
        assertEquals("Bu Sri - Blok C2", sent.getString("reporter_name"))
        assertEquals("Depan musala", sent.getString("location_detail"))
        // Both boxes start ticked: the siren plays and WhatsApp opens to Pos Ronda.
        waitTag("btn_stop_siren")
        // The started view opens WhatsApp to the Pos Ronda number with prefilled text.
        assertTrue(nextView().dataString!!.startsWith("https://wa.me/6281234567890?text="))

        // With the server gone the report is not shown as sent, and it can be sent again.
        server.stop()
        compose.onNodeWithTag("btn_header_panic").press()
        // Replacing the text works whether or not the form kept the earlier values.
        compose.onNodeWithTag("input_reporter").performScrollTo().performTextReplacement("Bu Sri - Blok C2")
        compose.onNodeWithTag("input_location").performScrollTo().performTextReplacement("Depan musala")
        tap("btn_submit_sos")
        waitText("Gagal mengirim Sinyal Darurat SOS ke server.")
        // After the failure the button is enabled again, so the report can be resent.
        compose.onNodeWithTag("btn_submit_sos").assertIsEnabled()
    }

    @Test
    fun job4_gpsFillsLocationOnlyWithPermission() {
        tap("tab_PANIC_SOS")
        tap("btn_gps")
        // When the permission is denied, the screen must say that it is missing.
        answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED)
        waitText("Izin lokasi belum diberikan")

        // Granting the permission, enabling the GPS provider and simulating a fix gives the
        // location request an answer. The field then shows both coordinates to six decimals.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.165440
            longitude = 106.821180
            time = System.currentTimeMillis()
        })
        tap("btn_gps")
        waitTag("input_location", "GPS: -6.165440, 106.821180")
    }

    @Test
    fun job5_merapatCountsOncePerPhone() {
        val id = triggerAtStub("Mas Joko - Blok B3", "Pos kamling")
        waitTag("btn_banner_merapat_$id")
        tap("btn_banner_merapat_$id")
        // After the tap, the button text and the banner's responder count both change.
        waitTag("btn_banner_merapat_$id", "Anda Sudah Merapat")
        waitTag("banner_responders_$id", "🏃 1 Warga")
        // The server count is awaited, because the response is sent in the background.
        waitFor { api("live_public_alerts").getJSONArray("active_alerts").getJSONObject(0).getInt("responder_count") == 1 }
        // The first response's own message comes last; a second tap before it would be overwritten.
        waitText("Tercatat Live! 1 Warga")

        // A second tap is refused locally, and the server count stays at 1.
        tap("btn_banner_merapat_$id")
        waitText("Anda sudah tercatat sedang merapat")
        assertEquals(1, api("live_public_alerts").getJSONArray("active_alerts").getJSONObject(0).getInt("responder_count"))
    }

    @Test
    fun job6_bannerActionsOpenCameraWhatsAppRouteAndStopSiren() {
        // balaidesa is set as the nearest camera, so the camera action must open that one.
        val id = triggerAtStub("Pak RT - Blok D1", "GPS: -6.170000, 106.820000", cameraId = "balaidesa")
        waitTag("btn_banner_camera_$id")
        tap("btn_banner_camera_$id")
        waitTag("active_cctv_player_card", "ID: balaidesa")
        // The camera list stays on screen under the player.
        assertTrue(exists("cctv_card_rt2rw3"))

        tap("btn_banner_whatsapp_$id")
        val wa = nextView()
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertTrue(wa.dataString!!.startsWith("https://wa.me/6281234567890?text="))
        tap("btn_banner_navigate_$id")
        // The route link uses the coordinates from the location text, printed as doubles without
        // trailing zeros.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-6.17,106.82&travelmode=driving", nextView().dataString)

        // A siren started elsewhere (an FCM alert) shows the stop button on the banner.
        val siren = AlarmAndLocationHelper(app).apply { startEmergencySiren() }
        waitTag("btn_stop_siren")
        tap("btn_stop_siren")
        waitFor { !exists("btn_stop_siren") }
        // The siren state is shared across helper instances, so the helper that started it reads
        // it as stopped after the banner's button is pressed.
        assertFalse(siren.isSirenPlaying())
    }

    @Test
    fun job7_liveCctvFilterSearchPreviewReloadFullscreenClose() {
        tap("tab_LIVE_CCTV")
        // Filtering to Balai Desa hides the RT/RW camera and keeps both Balai Desa cameras.
        tap("cctv_filter_Balai Desa")
        waitFor { !exists("cctv_card_rt2rw3") }
        assertTrue(exists("cctv_card_balaidesa") && exists("cctv_card_balaidesa2"))

        tap("cctv_filter_Semua Titik")
        // The search ignores case: upper-case MASJID still finds the mosque camera while the
        // others drop out.
        compose.onNodeWithTag("input_cctv_search").performScrollTo().performTextInput("MASJID")
        waitFor { !exists("cctv_card_balaidesa") }
        tap("cctv_card_masjid_baitulmutaqin")
        waitTag("active_cctv_player_card", "ID: masjid_baitulmutaqin")

        // Reload and Fullscreen are found by their text, the fullscreen close by its tag, and the
        // player's close by its content description.
        compose.onNodeWithText("Reload").performScrollTo().press()
        waitText("Memuat ulang stream kamera masjid_baitulmutaqin")
        compose.onNodeWithText("Fullscreen").performScrollTo().press()
        waitTag("btn_close_fullscreen_cctv")
        compose.onNodeWithTag("btn_close_fullscreen_cctv").press()
        waitFor { !exists("btn_close_fullscreen_cctv") }

        compose.onNodeWithContentDescription("Tutup").performScrollTo().press()
        waitFor { !exists("active_cctv_player_card") }
    }

    @Test
    fun job8_hotlineCallAndWhatsApp() {
        compose.onNodeWithTag("btn_header_hotline").press()
        // The third hotline's call and WhatsApp buttons are reached by index 2.
        waitTag("btn_call_hotline_2")
        tap("btn_call_hotline_2")
        val dial = nextView()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:110", dial.dataString)
        // Each nextView call consumes one intent, so the dial intent is gone before the WhatsApp
        // one is read.
        tap("btn_whatsapp_hotline_2")
        assertEquals("https://wa.me/6281398765432", nextView().dataString)
    }

    @Test
    fun job9_announcementsNewestFirst() {
        val token = api("admin_login", JSONObject().put("username", "admin").put("password", "admin123")).getString("admin_token")
        // Two announcements are saved through the admin API, and the stub numbers them srv_1 and
        // srv_2 in order of saving.
        api("save_announcement", JSONObject().put("title", "Kerja Bakti Minggu").put("message", "Pukul 07.00 WIB"), token)
        api("save_announcement", JSONObject().put("title", "Listrik Padam Sore").put("message", "Pukul 13.00 WIB"), token)
        waitTag("announcement_info_srv_2")
        waitTag("announcement_info_srv_1")
        // The vertical positions, read in expected order, must already be sorted. The newer
        // announcement is then above the older, and both are above the default one.
        val top = listOf("info_srv_2", "info_srv_1", "info_default_1").map {
            compose.onNodeWithTag("announcement_$it").fetchSemanticsNode().positionInRoot.y
        }
        assertEquals(top.sorted(), top)
        compose.onNodeWithText("Listrik Padam Sore").assertExists()
    }

    @Test
    fun job10_notificationPermissionPrompt() {
        tap("btn_request_notification")
        // Granted before the answer is delivered, so the app's own permission check afterwards
        // also sees it as allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        answerPermission(Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED)
        // The prompt goes away once notifications are allowed.
        waitFor { !exists("notification_prompt") }
    }
}
