/*
 * Brings each test to a fresh start: it clears the repository's static caches and poll time, the
 * ViewModel factory's kept instance and any playing siren, then starts a new stub and points the
 * app at it.
 */
package com.example

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.network.SiagaRepository
import com.example.stubs.SiagaStubServer
import com.example.util.AlarmAndLocationHelper
import org.robolectric.shadows.ShadowMediaPlayer

/** Shared set-up of the Robolectric tests: a fresh stub server and no process-wide state left by an earlier test. */
object SiagaTestSupport {
    // The repository keeps its caches in its companion, which outlives one test in Robolectric's sandbox.
    private val repositoryCaches = listOf(
        "memIncidents", "memCameras", "memAnnouncements", "memHotlines", "memSettings",
        "memRespondedKeys", "memResponderDeviceSets", "memDeviceHash"
    )

    fun startStub(): SiagaStubServer {
        // Kotlin stores the companion's properties as static fields of the outer class, so
        // reflection sets each of them with a null receiver.
        repositoryCaches.forEach { name ->
            SiagaRepository::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        SiagaRepository.lastForegroundPollTimestampMs = 0L
        // The default ViewModel factory keeps the first test's Application; later ViewModels would read its preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AlarmAndLocationHelper(ApplicationProvider.getApplicationContext()).stopEmergencySiren()
        // Robolectric's MediaPlayer plays only sources it has media info for: give every source a 3 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        // The server is started first, then the app is pointed at it.
        return SiagaStubServer().start().also { it.pointAppHere() }
    }
}
