/*
 * Handles Firebase push events for an SOS alert flow. On a new token, it saves the token locally,
 * subscribes to the "siaga_warga_sos" topic and registers the token with the server in the
 * background. On each message, it reads the status: a closing status clears emergency
 * notifications and stops the siren. Any other status builds an SosIncident from the payload,
 * shows a broadcast notification, plays an alert sound and adds the incident to the cached list.
 * Both callbacks run their background work on the one shared serviceScope.
 */
package com.example.service

import android.util.Log
import com.example.data.model.SosIncident
import com.example.data.network.SiagaRepository
import com.example.util.AlarmAndLocationHelper
import com.example.util.EmergencyNotificationHelper
import com.example.util.FcmManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SiagaFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * This IO scope is shared by both callbacks, and this class never cancels the jobs it
     * launches.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "New FCM Token received: $token")
        
        // Simpan token secara lokal lewat FcmManager
        FcmManager.saveLocalFcmToken(applicationContext, token)
        
        // Subscribe ke topic global pemantauan SOS
        FirebaseMessaging.getInstance().subscribeToTopic("siaga_warga_sos")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Subscribed to FCM topic: siaga_warga_sos")
                }
            }

        // Daftarkan token ke server secara asinkron; kegagalan diabaikan
        serviceScope.launch {
            // runCatching swallows any exception from building the repository or from the network
            // call, so a failed registration leaves only the locally saved token and is not
            // retried here.
            runCatching {
                val repository = SiagaRepository(applicationContext)
                repository.registerFcmToken(token)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "FCM Message received from: ${remoteMessage.from}")

        // Ekstrak data dari payload FCM (mendukung data dan notification payload)
        val data = remoteMessage.data
        val notification = remoteMessage.notification

        // A missing status defaults to "DARURAT AKTIF", so a payload without one is treated as an
        // active emergency. Trimming lets padded values such as " SELESAI " still match the
        // closing checks below.
        val status = data["status"]?.trim() ?: "DARURAT AKTIF"

        // Jika status SELESAI, DIPROSES POS RONDA, atau CANCELLED: hentikan notifikasi dan sirene
        if (status.equals("SELESAI", ignoreCase = true) ||
            status.equals("DIPROSES POS RONDA", ignoreCase = true) ||
            status.equals("CANCELLED", ignoreCase = true)) {
            val notifHelper = EmergencyNotificationHelper(applicationContext)
            notifHelper.cancelAllEmergencyNotifications()
            val alarmHelper = AlarmAndLocationHelper(applicationContext)
            alarmHelper.stopEmergencySiren()
            return
        }

        // Mapping payload FCM dengan beberapa kemungkinan nama kunci dan nilai bawaan
        val incId = data["id"] ?: data["incident_id"] ?: System.currentTimeMillis().toString()
        val incCategory = data["category"] ?: data["emergency_type"] ?: notification?.title ?: "🚨 Peringatan Darurat SOS"
        val incReporter = data["reporter"] ?: data["reporter_name"] ?: "Warga Lingkungan"
        val incLocDetail = data["location"] ?: data["location_detail"] ?: notification?.body ?: "Lokasi Sekitar Pemukiman"
        val nearestCamId = data["camera_id"] ?: data["cameraId"] ?: "rt2rw3"
        val nearestCamName = data["camera_name"] ?: data["cameraName"] ?: "CCTV Pemukiman"
        // The fallback time is formatted now with the Indonesian locale, while created_at or
        // timestamp values from the payload are used as sent, so createdAt may arrive in different
        // formats.
        val incTime = data["created_at"] ?: data["timestamp"] ?: SimpleDateFormat("dd MMM yyyy, HH:mm 'WIB'", Locale("id", "ID")).format(Date())
        // Only when the payload has no WhatsApp number does this read the cached settings,
        // synchronously on the callback's thread.
        val whatsappPosRonda = data["whatsapp_pos_ronda"] ?: SiagaRepository(applicationContext).getCachedSettings().whatsappPosRonda

        val incident = SosIncident(
            id = incId,
            category = incCategory,
            reporterName = incReporter,
            nearestCameraId = nearestCamId,
            nearestCameraName = nearestCamName,
            locationDetail = incLocDetail,
            status = status,
            createdAt = incTime
        )

        // Picu notifikasi SOS darurat
        val notifHelper = EmergencyNotificationHelper(applicationContext)
        notifHelper.showEmergencyBroadcastNotification(incident, whatsappPosRonda)

        // Putar suara peringatan masuk
        val alarmHelper = AlarmAndLocationHelper(applicationContext)
        alarmHelper.playAdminIncomingAlertDing()

        // Sinkronisasi cache insiden lokal; kegagalan diabaikan
        serviceScope.launch {
            runCatching {
                val repository = SiagaRepository(applicationContext)
                val incidents = repository.getCachedIncidents().toMutableList()
                // Caching is deduplicated by id: a repeated message for an incident already in the
                // cache still shows the notification and plays the sound above, but the cache is
                // left unchanged. New incidents go in at index 0, so the newest comes first.
                if (incidents.none { it.id == incident.id }) {
                    incidents.add(0, incident)
                    // Simpan lewat refleksi karena method penyimpanan tidak dapat diakses langsung
                    val saveMethod = repository.javaClass.getDeclaredMethod("saveCachedIncidents", List::class.java)
                    saveMethod.isAccessible = true
                    saveMethod.invoke(repository, incidents)
                }
            }
        }
    }

    companion object {
        private const val TAG = "SiagaFCMService"
    }
}
