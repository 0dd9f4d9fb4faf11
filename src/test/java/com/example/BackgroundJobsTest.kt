/*
 * Runs the app's background pieces under Robolectric against a stub server that is started fresh
 * before each test and stopped after it. The pieces are the polling monitor service, the boot
 * receiver, the push-message service and the repository's SOS broadcast. Each test drives the real
 * repository or service first. It then reads the effects back from Robolectric's shadows (posted
 * notifications, scheduled alarms, started services) or from what the stub server recorded. Work
 * that finishes off the calling thread is awaited with waitFor, which also keeps the main looper
 * running.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.ServerSettings
import com.example.data.network.SiagaRepository
import com.example.service.SiagaBackgroundMonitorService
import com.example.service.SiagaFirebaseMessagingService
import com.example.stubs.SiagaStubServer
import com.example.util.AlarmAndLocationHelper
import com.example.util.FcmManager
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackgroundJobsTest {
    private lateinit var server: SiagaStubServer
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Read anew on every access, so each check sees the notifications posted at that moment,
     * including any posted since the previous read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        server = SiagaTestSupport.startStub()
        // Granted before every test, because the notification helper posts nothing without this
        // runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls the condition until it holds, running queued main-looper tasks and sleeping 100 ms
     * between checks. Once the real-time deadline passes it throws IllegalStateException "timed
     * out". A condition that is already true returns at once, without touching the looper.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    @Test
    fun monitorServiceNotifiesEachNewAlertOnceAndRestartsItself() {
        // The alert is created on the stub server before the service exists, so it is already
        // active when the service starts polling.
        val incident = runBlocking {
            SiagaRepository(app).triggerSos("🔥 Kebakaran / Asap", "Pak Darto - Blok A1", null, "Gang Mawar")
        }.getOrThrow()
        val service = Robolectric.buildService(SiagaBackgroundMonitorService::class.java).create()
        // One alert yields two notifications: one titled with its category, and a summary that
        // counts the active alerts.
        waitFor { notifications.any { it.extras.getString("android.title") == "🚨 DARURAT: 🔥 Kebakaran / Asap" } }
        waitFor { notifications.any { it.extras.getString("android.title")!!.startsWith("🚨 1 DARURAT AKTIF") } }

        // Cancelled by the user: the next polls must not bring the same alert back.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Real time passes so the service's further polls can run, and idling the looper
        // afterwards delivers their results before the check.
        Thread.sleep(5_500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.none { it.extras.getString("android.title")!!.contains(incident.category) })

        // An alarm must still be pending after destroy; that scheduled alarm is how the service
        // comes back.
        service.destroy()
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
    }

    @Test
    fun bootBroadcastStartsTheMonitor() {
        // setPackage makes the broadcast explicit to this app. Idling the looper delivers it to
        // the receiver, whose service start is then the next one recorded.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SiagaBackgroundMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun firebaseServiceRegistersTokensCachesSosAndStopsOnStatus() {
        FcmManager.initialize(app)
        // get() returns the created service instance, so its callbacks can be called directly.
        val service = Robolectric.buildService(SiagaFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-warga-1")
        assertEquals("token-warga-1", FcmManager.getLocalFcmToken(app))
        // The local token is stored before onNewToken returns, while the upload to the server
        // finishes later and has to be awaited.
        waitFor { "token-warga-1" in server.registeredFcmTokens }

        service.onMessageReceived(
            RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("id", "77").addData("category", "🚑 Darurat Medis / Ambulans")
                .addData("reporter", "Bu Sri - Blok C2").addData("location", "GPS: -6.2, 106.8")
                .addData("status", "DARURAT AKTIF").build()
        )
        // The notification is checked without waiting, so it must be posted inside
        // onMessageReceived. The cache write below is awaited because it completes later.
        assertTrue(notifications.any { it.extras.getString("android.title") == "🚨 DARURAT: 🚑 Darurat Medis / Ambulans" })
        waitFor { SiagaRepository(app).getCachedIncidents().any { it.id == "77" && it.reporterName == "Bu Sri - Blok C2" } }

        val siren = AlarmAndLocationHelper(app)
        siren.startEmergencySiren()
        assertTrue(siren.isSirenPlaying())
        // A message that carries only the id and a closed status is enough to clear every
        // notification and stop the siren started just above.
        service.onMessageReceived(
            RemoteMessage.Builder("100000000000@fcm.googleapis.com").addData("id", "77").addData("status", "SELESAI").build()
        )
        assertTrue(notifications.isEmpty())
        assertFalse(siren.isSirenPlaying())
    }

    @Test
    fun sosIsBroadcastThroughFcmOnlyWithAServerKey() = runBlocking {
        val repository = SiagaRepository(app)
        repository.triggerSos("🚨 Keamanan / Pencurian", "Mas Joko - Blok B3", null, "Pos kamling")
        // Without an FCM server key in the settings, the SOS reaches the server but no push
        // message goes out.
        assertTrue(server.fcmMessages.isEmpty())

        repository.saveServerSettings(ServerSettings(fcmServerKey = "kunci-server-fcm"))
        val sent = repository.triggerSos("⚡ Bencana / Bahaya Listrik", "Bu Ani - Blok D4", null, "Tiang listrik RT 02").getOrThrow()
        // single() proves both that the first SOS sent nothing and that this one sent exactly one
        // message.
        val message = server.fcmMessages.single()
        assertEquals("/topics/siaga_warga_sos", message.getString("to"))
        assertEquals("high", message.getString("priority"))
        val data = message.getJSONObject("data")
        assertEquals(sent.id, data.getString("id"))
        assertEquals("Bu Ani - Blok D4", data.getString("reporter"))
        assertEquals("Tiang listrik RT 02", data.getString("location"))
    }
}
