/*
 * Wires this device into Firebase push and sends SOS pushes over FCM's HTTP API. At start-up,
 * initialize saves the token to private preferences, then registers it with the backend on a
 * background coroutine and subscribes the device to the shared SOS topic. getLocalFcmToken reads
 * back the last saved token. The broadcast builds a data-only JSON message from the incident and
 * the cached settings and posts it synchronously, ignoring every failure.
 */
package com.example.util

import android.content.Context
import android.util.Log
import com.example.data.model.SosIncident
import com.example.data.network.SiagaRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Firebase Cloud Messaging for the SOS alerts: starts Firebase, keeps this device's token and
 * broadcasts a new SOS to every resident subscribed to the topic.
 */
object FcmManager {
    private const val TAG = "SiagaFcmManager"
    private const val PREFS_FCM = "siaga_fcm_prefs"
    private const val KEY_FCM_TOKEN = "fcm_token"
    /**
     * The same name is used for the subscription and as the send target when the caller passes a
     * blank topic.
     */
    const val SOS_TOPIC = "siaga_warga_sos"

    // Read through a setting so runs can point the send at another server; defaults to FCM's HTTP endpoint.
    val FCM_SEND_URL: String get() = System.getProperty("siaga.fcm_send_url") ?: "https://fcm.googleapis.com/fcm/send"

    /**
     * Does what onNewToken does for the token known at start-up. Without Google's services (an
     * emulator without Play, or a test host) Firebase fails here and the app goes on without push.
     */
    fun initialize(context: Context) {
        val app = context.applicationContext
        runCatching {
            // With no existing app and no configuration to build one, this return leaves
            // initialize silently: there is no log, no token and no subscription.
            if (FirebaseApp.getApps(app).isEmpty() && FirebaseApp.initializeApp(app) == null) return
            val messaging = FirebaseMessaging.getInstance()
            // The listener fires asynchronously; the token is saved locally before the backend
            // call, so the local copy exists even when registration fails, and that failure is
            // swallowed.
            messaging.token.addOnSuccessListener { token ->
                saveLocalFcmToken(app, token)
                // A fresh scope per token, not tied to any lifecycle, so the registration outlives
                // whatever called initialize.
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching { SiagaRepository(app).registerFcmToken(token) }
                }
            }
            // The subscription is requested at once and does not wait for the token listener.
            messaging.subscribeToTopic(SOS_TOPIC)
        }.onFailure { Log.w(TAG, "FCM tidak tersedia: ${it.message}") }
    }

    /**
     * Null until a token has been saved at least once.
     */
    fun getLocalFcmToken(context: Context): String? =
        context.applicationContext.getSharedPreferences(PREFS_FCM, Context.MODE_PRIVATE).getString(KEY_FCM_TOKEN, null)

    fun saveLocalFcmToken(context: Context, token: String) {
        context.applicationContext.getSharedPreferences(PREFS_FCM, Context.MODE_PRIVATE)
            .edit().putString(KEY_FCM_TOKEN, token).apply()
    }

    /**
     * Sends the incident as a data message under the keys SiagaFirebaseMessagingService reads. A
     * blank server key means push is not configured; failures are ignored, as the SOS itself has
     * already been stored.
     */
    fun broadcastSosViaFcm(context: Context, incident: SosIncident, serverKey: String, topic: String) {
        // Nothing is built or sent.
        if (serverKey.isBlank()) return
        runCatching {
            val repository = SiagaRepository(context)
            val data = JSONObject().apply {
                put("id", incident.id)
                put("category", incident.category)
                put("reporter", incident.reporterName)
                put("location", incident.locationDetail)
                put("camera_id", incident.nearestCameraId)
                put("camera_name", incident.nearestCameraName)
                put("created_at", incident.createdAt)
                put("status", incident.status)
                // The pos-ronda WhatsApp number comes from cached settings, not from a network
                // fetch.
                put("whatsapp_pos_ronda", repository.getCachedSettings().whatsappPosRonda)
            }
            val message = JSONObject().apply {
                // A blank topic falls back to the SOS topic, giving "/topics/siaga_warga_sos".
                put("to", "/topics/${topic.ifBlank { SOS_TOPIC }}")
                put("priority", "high")
                put("data", data)
            }
            val request = Request.Builder()
                .url(FCM_SEND_URL)
                .header("Authorization", "key=${serverKey.trim()}")
                .post(message.toString().toRequestBody(repository.jsonMediaType))
                .build()
            // execute() blocks the calling thread until the reply arrives; the response is closed
            // without checking its status, so a rejected send is as silent as a network failure.
            repository.httpClient.newCall(request).execute().close()
        }
    }
}
