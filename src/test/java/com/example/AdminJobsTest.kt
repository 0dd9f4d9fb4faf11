/*
 * Robolectric UI tests that drive MainActivity's admin panel while a second client, built on
 * OkHttp, reads and writes the same stub backend. Each test uses the helpers below: post talks to
 * the API directly, stubRows reads what the server actually stored, and the wait helpers advance
 * the main looper and the compose clock so the ViewModel's polling and snackbars move on. Tests
 * check the messages shown on screen and then confirm the stub's state. Several tests stop the
 * server midway to check each action's failure message.
 */
package com.example

import android.media.RingtoneManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.stubs.SiagaStubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Jobs 11 to 18: the admin panel, reached through the logo of MainActivity's header, against the stub server. */
@RunWith(AndroidJUnit4::class)
class AdminJobsTest {
    /**
     * Set in the stub rule's before(), so it is ready before the activity exists.
     */
    private lateinit var server: SiagaStubServer

    // The stub must be up (and the caches cleared) before MainActivity's ViewModel starts polling.
    @get:Rule(order = 0)
    val stub = object : ExternalResource() {
        override fun before() {
            server = SiagaTestSupport.startStub()
        }
        // Runs after the compose rule has torn down, since rules unwind in reverse order.
        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Another client of the backend, posting straight to api.php. */
    private fun post(action: String, body: JSONObject = JSONObject(), token: String? = null): JSONObject {
        // The admin token, when given, travels as a query parameter, not in the body.
        val url = server.apiUrl + "?action=$action" + (token?.let { "&admin_token=$it" } ?: "")
        val request = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // use closes the response; a missing body or non-JSON reply throws and fails the test.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    private fun stubDashboard(password: String = "admin123"): JSONObject {
        // Each call logs in anew, so the password given must be the one the stub currently
        // accepts.
        val token = post("admin_login", JSONObject().put("username", "admin").put("password", password)).getString("admin_token")
        return post("admin_dashboard", token = token)
    }

    /**
     * Turns the named array of the dashboard reply into a list of its objects, in server order.
     */
    private fun stubRows(list: String, password: String = "admin123"): List<JSONObject> =
        stubDashboard(password).getJSONArray(list).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Raises an SOS as a resident's device would, bypassing the UI, and returns the new incident
     * id.
     */
    private fun triggerSos(reporter: String) =
        post("trigger_sos", JSONObject().put("reporter_name", reporter).put("category", "🔥 Kebakaran / Asap").put("location_detail", "Gang Mawar"))
            .getString("incident_id")

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 10_000) {
        // Robolectric's clock stands still; let the ViewModel's delayed polls on the main looper run as time would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Checked after every 50 ms step, so the condition sees the state after the looper has
        // drained for that step.
        condition()
    }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForTag(tag: String) = waitFor { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Checks once, without waiting.
     */
    private fun hasTag(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    // A snackbar covers the bottom of the screen, so a tap waits until the last message has gone, as a user
    // would (the tests wait for each action's message before the next tap).
    private fun noSnackbar() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion)).fetchSemanticsNodes().isEmpty()
    private fun click(tag: String) = tap(compose.onNodeWithTag(tag))
    private fun tap(node: SemanticsNodeInteraction) {
        // Each round also moves the compose clock 250 ms, so snackbar timeouts run out while the
        // test waits.
        waitFor { compose.mainClock.advanceTimeBy(250); noSnackbar() }
        // performScrollTo fails on a node with no scrollable ancestor, so scrolling happens only
        // when one exists.
        if (hasAnyAncestor(hasScrollAction()).matches(node.fetchSemanticsNode())) node.performScrollTo()
        node.performClick()
    }
    /**
     * Replaces the field's whole text; it does not append to it.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)
    /**
     * Clicks in a row with no waits between them, so the taps reach the logo in quick succession.
     */
    private fun tapLogo(times: Int) = repeat(times) { compose.onNodeWithContentDescription("Logo Siaga").performClick() }

    private fun login(password: String = "admin123") {
        // Five taps open the login form, or the panel itself when a session is stored.
        tapLogo(5)
        waitForTag("btn_admin_login")
        type("admin_login_username", "admin")
        type("admin_login_password", password)
        click("btn_admin_login")
        // The logout button marks the panel as open.
        waitForTag("btn_admin_logout")
    }

    @Test
    fun fiveLogoTapsOpenTheLoginWithAHintOnTheThirdAndBackReturns() {
        tapLogo(3)
        waitForText("Ketuk 2 kali lagi untuk membuka Panel Administrator")
        // Three taps only show the hint; the login form is not yet shown.
        assertTrue(!hasTag("btn_admin_login"))
        tapLogo(2)
        waitForTag("btn_admin_login")
        // Going back must remove the form and leave the header logo in place.
        click("btn_admin_login_back")
        waitFor { !hasTag("btn_admin_login") }
        compose.onNodeWithContentDescription("Logo Siaga").assertExists()
    }

    @Test
    fun loginRefusesBlankAndWrongInputKeepsTheSessionAndLogsOut() {
        tapLogo(5)
        waitForTag("btn_admin_login")
        // Empty fields are refused on the client, with the error shown at once.
        click("btn_admin_login")
        compose.onNodeWithTag("admin_login_error").assertTextContains("Username dan password wajib diisi.")
        type("admin_login_username", "admin")
        type("admin_login_password", "salah")
        click("btn_admin_login")
        // A wrong password is rejected by the server.
        waitForText("Username atau password admin salah.")
        type("admin_login_password", "admin123")
        click("btn_admin_login")
        waitForTag("btn_admin_logout")
        compose.onNodeWithTag("admin_username_label").assertTextContains("Masuk sebagai: admin")

        // A stored session skips the form.
        click("btn_admin_back_warga")
        waitFor { !hasTag("btn_admin_logout") }
        tapLogo(5)
        waitForTag("btn_admin_logout")
        click("btn_admin_logout")
        // After logout the next five taps must show the login form again.
        waitForText("Anda telah keluar dari sesi Administrator.")
        tapLogo(5)
        waitForTag("btn_admin_login")
    }

    @Test
    fun dashboardShowsTheServersDataAndPollsNewIncidents() {
        val token = post("admin_login", JSONObject().put("username", "admin").put("password", "admin123")).getString("admin_token")
        // Adds a camera through the API before the app logs in, so the CCTV tab must show server
        // data.
        post("save_camera", JSONObject().put("id", "pos_timur").put("name", "Pos Ronda Timur"), token)
        val sources = mutableListOf<DataSource>()
        // Records every media source the app opens and gives each a 3,000 ms length with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(3_000, 0) }
        login()
        compose.onNodeWithTag("admin_online_status").assertTextContains("Server Online")
        // Two seconds of quiet polls on the dashboard first.
        val quietUntil = System.currentTimeMillis() + 2_000
        // Wall-clock time is used here because each waitFor step advances the looper by only 50
        // ms.
        waitFor { System.currentTimeMillis() > quietUntil }

        // Arrives through admin_live_poll, with a ding also as the first alert after a quiet period.
        val first = triggerSos("Bu Sri - Blok C2")
        waitForText("Pelapor: Bu Sri - Blok C2")
        compose.onNodeWithTag("incident_status_$first").assertTextContains("DARURAT AKTIF")
        // The data source the notification sound resolves to; seeing it among the recorded sources
        // shows that the ding played.
        val ding = DataSource.toDataSource(compose.activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        waitFor { ding in sources }
        click("admin_tab_cctv")
        waitForTag("admin_camera_pos_timur")
    }

    @Test
    fun incidentsAreProcessedResolvedProcessedTogetherAndCleared() {
        // Four incidents exist before login, so the panel shows them from its first load.
        val (a, b, c, d) = listOf("Pak Darto - Blok A1", "Bu Sri - Blok C2", "Mas Joko - Blok B3", "Bu Ani - Blok D4").map { triggerSos(it) }
        login()
        waitForTag("btn_process_incident_$a")
        // Reads statuses from the stub through a fresh admin login each time, not from the screen.
        fun statuses() = stubRows("sos_logs").associate { it.getString("id") to it.getString("status") }

        click("btn_process_incident_$a")
        waitForText("Laporan Pak Darto - Blok A1 diubah menjadi DIPROSES POS RONDA")
        click("btn_resolve_incident_$b")
        waitForText("Laporan Bu Sri - Blok C2 ditandai SELESAI.")
        // Only the two incidents acted on have changed; c and d stay active.
        assertEquals(mapOf(a to "DIPROSES POS RONDA", b to "SELESAI", c to "DARURAT AKTIF", d to "DARURAT AKTIF"), statuses())

        click("btn_process_all_incidents")
        waitForText("Semua peringatan DARURAT AKTIF telah dihentikan")
        // Process-all moves only the active incidents: c and d become processed, a stays processed
        // and b stays done.
        assertEquals(mapOf(a to "DIPROSES POS RONDA", b to "SELESAI", c to "DIPROSES POS RONDA", d to "DIPROSES POS RONDA"), statuses())
        compose.onNodeWithTag("incident_status_$d").assertTextContains("DIPROSES POS RONDA")

        click("btn_clear_resolved_incidents")
        waitForText("Riwayat laporan berstatus SELESAI berhasil dibersihkan.")
        // Only the done incident b is removed; the rest are listed newest first.
        assertEquals(listOf(d, c, a), stubRows("sos_logs").map { it.getString("id") })
        assertTrue(!hasTag("admin_incident_$b"))

        // With the server gone each action says so and stops loading; a single one keeps its status.
        val (e, f) = listOf("Pak Eko - Blok E5", "Bu Fitri - Blok F6").map { triggerSos(it) }
        waitForTag("btn_resolve_incident_$f")
        // Leaves one done and one active incident on screen before the stub stops.
        click("btn_resolve_incident_$f")
        waitForText("Laporan Bu Fitri - Blok F6 ditandai SELESAI.")
        server.stop()
        click("btn_process_incident_$e")
        waitForText("Gagal menyimpan status laporan ke server.")
        click("btn_resolve_incident_$e")
        waitForText("Gagal menyimpan status laporan ke server.")
        // After both failed actions, the incident's status is unchanged on screen.
        compose.onNodeWithTag("incident_status_$e").assertTextContains("DARURAT AKTIF")
        click("btn_process_all_incidents")
        waitForText("Gagal menghentikan peringatan di server.")
        click("btn_clear_resolved_incidents")
        waitForText("Gagal membersihkan riwayat laporan di server.")
        // After the failures the loading indicator is gone, so no action stays stuck.
        assertTrue(!hasTag("admin_loading"))
    }

    @Test
    fun camerasAreAddedUpdatedAndDeletedAndABlankIdIsRefused() {
        login()
        click("admin_tab_cctv")
        type("camera_form_name", "Tanpa ID")
        click("btn_save_camera")
        waitForText("ID Kamera dan Nama Kamera wajib diisi.")
        // The refused save reaches nothing, and the stub still holds its six starting cameras.
        assertEquals(6, stubRows("cameras").size)

        type("camera_form_id", "gerbang_utara")
        type("camera_form_name", "Gerbang Utara")
        type("camera_form_description", "Akses masuk utara")
        click("btn_save_camera")
        waitForText("Kamera CCTV 'Gerbang Utara' berhasil disimpan.")
        type("camera_form_id", "lapangan")
        type("camera_form_name", "Lapangan Voli")
        type("camera_form_url", "https://stream.example/live/play.html?id=lapangan_hd")
        click("btn_save_camera")
        waitForText("Kamera CCTV 'Lapangan Voli' berhasil disimpan.")
        assertTrue(stubRows("cameras").any { it.getString("id") == "lapangan" })

        // Saving under an existing id updates that camera instead of adding one.
        type("camera_form_id", "gerbang_utara")
        type("camera_form_name", "Gerbang Utara (Portal)")
        click("btn_save_camera")
        waitForText("Kamera CCTV 'Gerbang Utara (Portal)' berhasil disimpan.")
        click("admin_camera_lapangan_delete")
        waitForText("Kamera 'lapangan' berhasil dihapus.")
        val cameras = stubRows("cameras")
        val gate = cameras.single { it.getString("id") == "gerbang_utara" }
        assertEquals("Gerbang Utara (Portal)", gate.getString("name"))
        // No URL was typed for this camera, so its stored URL follows its id, unlike the typed one
        // for lapangan.
        assertEquals("https://stream.example/live/play.html?id=gerbang_utara", gate.getString("url"))
        // Six, plus gerbang_utara and lapangan, minus the deleted lapangan, gives seven.
        assertEquals(7, cameras.size)
        assertTrue(!hasTag("admin_camera_lapangan"))

        server.stop()
        type("camera_form_id", "lapangan")
        type("camera_form_name", "Lapangan Voli")
        click("btn_save_camera")
        waitForText("Kamera CCTV 'Lapangan Voli' gagal disimpan ke server.")
    }

    @Test
    fun hotlinesAreAddedAndDeletedAndABlankPhoneIsRefused() {
        login()
        click("admin_tab_hotline")
        type("hotline_form_name", "Satpam Perumahan")
        click("btn_save_hotline")
        // The phone field is empty, so the save is refused.
        waitForText("Nama Instansi/Petugas dan Nomor Telepon wajib diisi.")

        type("hotline_form_role", "Penjaga Gerbang Perumahan")
        type("hotline_form_phone", "0812-1111-2222")
        type("hotline_form_badge", "SATPAM")
        click("btn_save_hotline")
        waitForText("Hotline 'Satpam Perumahan' berhasil ditambahkan.")
        type("hotline_form_name", "Ketua RT 05")
        type("hotline_form_phone", "0813-3333-4444")
        type("hotline_form_whatsapp", "6281333334444")
        click("btn_save_hotline")
        waitForText("Hotline 'Ketua RT 05' berhasil ditambahkan.")
        val satpam = stubRows("hotlines").single { it.getString("role") == "Satpam Perumahan" }
        // With no WhatsApp number typed, the stored wa value is the phone with its dashes removed.
        assertEquals(listOf("081211112222", "SATPAM"), listOf(satpam.getString("wa"), satpam.getString("badge")))

        tap(compose.onNodeWithContentDescription("Hapus Satpam Perumahan"))
        waitForText("Nomor Hotline berhasil dihapus.")
        val hotlines = stubRows("hotlines")
        // The stub started with six hotlines; two added and one deleted leave seven.
        assertEquals(7, hotlines.size)
        assertTrue(hotlines.any { it.getString("role") == "Ketua RT 05" } && hotlines.none { it.getString("role") == "Satpam Perumahan" })

        server.stop()
        type("hotline_form_name", "Bidan Desa")
        type("hotline_form_phone", "0815-5555-6666")
        click("btn_save_hotline")
        waitForText("Hotline 'Bidan Desa' gagal disimpan ke server.")
    }

    @Test
    fun announcementsAreSavedFromATemplateAndByHandAndDeleted() {
        login()
        click("admin_tab_info")
        type("announcement_form_title", "Tanpa isi")
        click("btn_save_announcement")
        waitForText("Judul dan Isi Pengumuman Warga wajib diisi.")

        // The template fills the title, message and category fields, so saving needs no typing.
        click("announcement_template_1")
        click("btn_save_announcement")
        waitForText("Pengumuman '🚧 Penutupan Portal Gang B' berhasil disiarkan")
        type("announcement_form_title", "Posyandu Balita")
        type("announcement_form_message", "Posyandu dibuka Sabtu pukul 08.00 WIB di Balai Desa.")
        type("announcement_form_category", "KEGIATAN WARGA")
        click("btn_save_announcement")
        waitForText("Pengumuman 'Posyandu Balita' berhasil disiarkan")
        val portal = stubRows("announcements").single { it.getString("title") == "🚧 Penutupan Portal Gang B" }
        // The category comes from the template, not from anything typed.
        assertEquals("KEAMANAN PORTAL", portal.getString("category"))

        tap(compose.onNodeWithContentDescription("Hapus 🚧 Penutupan Portal Gang B"))
        waitForText("Pengumuman warga berhasil dihapus.")
        // Of the three announcements, only the stub's starting one and the hand-typed one remain.
        assertEquals(setOf("Posyandu Balita", "Penutupan Portal Malam & Ronda Terpadu"), stubRows("announcements").map { it.getString("title") }.toSet())

        server.stop()
        click("announcement_template_1")
        click("btn_save_announcement")
        waitForText("Pengumuman '🚧 Penutupan Portal Gang B' gagal disimpan ke server.")
    }

    @Test
    fun settingsSaveANewAdminPasswordAndTelegramIsTested() {
        login()
        click("admin_tab_server")
        type("settings_whatsapp_pos_ronda", "6281299998888")
        type("settings_telegram_chat_id", "-1001234567")
        type("settings_new_admin_password", "rondaMalam7")
        click("btn_save_settings")
        waitForText("Konfigurasi Server MySQL & Integrasi berhasil disimpan!")
        // Logging in with the new password proves it reached the stub.
        val settings = stubDashboard("rondaMalam7").getJSONObject("settings")
        assertEquals(listOf("6281299998888", "-1001234567"), listOf(settings.getString("whatsapp_pos_ronda"), settings.getString("telegram_chat_id")))

        // No bot token typed yet: the test is refused before anything is sent.
        click("btn_test_telegram")
        waitForText("Token Bot Telegram dan Chat ID wajib diisi terlebih dahulu.")
        // The refused test sent nothing to the stub's Telegram endpoint.
        assertTrue(server.telegramMessages.isEmpty())
        type("settings_telegram_bot_token", "123456:ABCDEFGHIJKLMNOPQRSTUVWXYZ")
        click("btn_test_telegram")
        waitForText("Pesan uji berhasil dikirim ke Telegram (-1001234567)!")
        assertEquals("-1001234567", server.telegramMessages.single().getString("chat_id"))

        click("btn_admin_logout")
        waitForText("Anda telah keluar dari sesi Administrator.")
        // The panel login now needs the new password.
        login("rondaMalam7")

        server.stop()
        click("admin_tab_server")
        click("btn_save_settings")
        // With the server down, the save keeps the settings on the device and says that sending
        // them failed.
        waitForText("Konfigurasi tersimpan di HP ini, tetapi gagal dikirim ke server.")
    }
}
