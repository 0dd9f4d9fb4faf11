/*
 * Drives the device-side SOS effects: a looping alarm siren, a one-shot notification ding,
 * WhatsApp and map links, and a GPS reading. The siren lives in the companion object behind a
 * lock, so every helper instance in the process starts, stops and queries the same player.
 * Starting while a siren plays does nothing, and stopping releases the player so the next start
 * builds a fresh one. Link opening and sound errors are swallowed, while the GPS fetch reports its
 * failure as a Result whose message can be shown to the user.
 */
package com.example.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.example.data.model.CctvCamera
import com.example.data.model.SosIncident
import java.net.URLEncoder
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class AlarmAndLocationHelper(private val context: Context) {

    companion object {
        // One siren per process: the ViewModel and the FCM service each make their own helper, and a
        // stop from either must silence the one that is playing.
        private var siren: MediaPlayer? = null
        private val sirenLock = Any()
        /**
         * How long to wait for a fresh fix; when it runs out, the fetch fails with the no-signal
         * message.
         */
        private const val GPS_TIMEOUT_MS = 15_000L
    }

    fun startEmergencySiren() {
        synchronized(sirenLock) {
            // A repeated start while the siren plays is ignored, so repeated SOS alerts never
            // stack players.
            if (siren != null) return
            // Falls back to the ringtone sound; with neither set, nothing plays and the field
            // stays null.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: return
            // Any failure in setting up, preparing or starting leaves the field null, so
            // isSirenPlaying reports false and a later start tries again.
            siren = runCatching {
                MediaPlayer().apply {
                    // The alarm stream plays even when the ringer is silenced.
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    setDataSource(context.applicationContext, uri)
                    isLooping = true
                    // prepare() is synchronous and runs on the caller's thread while the lock is
                    // held.
                    prepare()
                    start()
                }
            }.getOrNull()
        }
    }

    fun stopEmergencySiren() {
        synchronized(sirenLock) {
            val player = siren ?: return
            // The field is cleared before stop and release, so even if they throw, the next start
            // builds a new player.
            siren = null
            runCatching {
                player.stop()
                player.release()
            }
        }
    }

    /**
     * Reports whether a player is held, not whether sound is actually audible.
     */
    fun isSirenPlaying(): Boolean = synchronized(sirenLock) { siren != null }

    fun playAdminIncomingAlertDing() {
        runCatching {
            // The return inside runCatching leaves the method when no notification sound is set;
            // the ringtone is not kept, so it cannot be stopped and overlapping calls each play.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
            RingtoneManager.getRingtone(context.applicationContext, uri)?.play()
        }
    }

    fun openWhatsAppEmergency(phone: String, incident: SosIncident, camera: CctvCamera?) {
        // Same normalisation as the notification's WhatsApp action: digits only, local 0 becomes 62.
        val cleanPhone = phone.replace(Regex("[^0-9]"), "").let {
            when {
                // The leading-zero branch is checked first, so "0812-3456" becomes "08123456" and
                // then "628123456"; a number with no digits at all reaches the blank branch.
                it.startsWith("0") -> "62" + it.substring(1)
                it.isBlank() -> "6281234567890"
                else -> it
            }
        }
        // Asterisks and underscores are WhatsApp's bold and italic markup; the CCTV line appears
        // only when a camera is given.
        val waText = buildString {
            append("🚨 *PERINGATAN DARURAT WARGA (SOS)* 🚨\n")
            append("• *Kategori:* ${incident.category}\n")
            append("• *Pelapor & Blok:* ${incident.reporterName}\n")
            append("• *Lokasi / GPS:* ${incident.locationDetail}\n")
            append("• *Waktu:* ${incident.createdAt}\n")
            if (camera != null) append("• *CCTV Terdekat:* ${camera.name} (${camera.streamUrl})\n")
            append("_Mohon petugas & warga segera merapat ke lokasi!_")
        }
        // URLEncoder form-encodes the text as UTF-8, so emoji, spaces and newlines survive as the
        // text query parameter.
        openUrl("https://wa.me/$cleanPhone?text=${URLEncoder.encode(waText, "UTF-8")}")
    }

    fun openGoogleMapsNavigation(incident: SosIncident) {
        openUrl(incident.buildGoogleMapsRouteUrl())
    }

    private fun openUrl(url: String) {
        // The helper holds the application context, so the view starts in a task of its own.
        runCatching {
            // A failure to start the view, such as no app handling the URL, is dropped silently.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * The device position as "GPS: <lat>, <lng>", the form that SosIncident and the SOS request
     * read back. A recent last-known fix is used at once; otherwise one fresh fix is awaited.
     */
    suspend fun fetchFormattedGpsCoordinate(): Result<String> {
        // Either permission is enough; with only coarse access the fix is less precise.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) {
            return Result.failure(SecurityException("Izin lokasi belum diberikan. Izinkan akses lokasi untuk mengambil GPS otomatis."))
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return Result.failure(IllegalStateException("Layanan lokasi tidak tersedia di perangkat ini."))
        val location = try {
            val providers = manager.getProviders(true)
            // Among the enabled providers, the last-known fix with the newest time wins; only when
            // none has one is a fresh fix requested, from the first enabled provider only, and no
            // enabled providers ends as the no-signal failure.
            providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
                ?: providers.firstOrNull()?.let { provider ->
                    withTimeoutOrNull(GPS_TIMEOUT_MS) {
                        // Resumes with whatever the provider delivers, which may be null; a
                        // timeout also yields null.
                        suspendCancellableCoroutine<Location?> { cont ->
                            LocationManagerCompat.getCurrentLocation(
                                manager, provider, null as android.os.CancellationSignal?, ContextCompat.getMainExecutor(context),
                                androidx.core.util.Consumer<Location?> { cont.resume(it) }
                            )
                        }
                    }
                }
        } catch (e: SecurityException) {
            // Permission revoked between the check and the call ends as the same no-signal
            // failure.
            null
        } ?: return Result.failure(IllegalStateException("Sinyal GPS belum ditemukan. Aktifkan GPS / lokasi lalu coba lagi."))
        // Locale.US keeps a dot as the decimal mark on any device; 1.5 and 2.25 become "GPS:
        // 1.500000, 2.250000".
        return Result.success(String.format(Locale.US, "GPS: %.6f, %.6f", location.latitude, location.longitude))
    }
}
