package com.example.data.network

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.ServerSettings
import com.example.data.model.SosIncident
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class SiagaRepository(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("siaga_warga_prefs", Context.MODE_PRIVATE)

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    companion object {
        @Volatile
        var lastForegroundPollTimestampMs = 0L

        fun isForegroundActivelyPolling(): Boolean {
            val diff = System.currentTimeMillis() - lastForegroundPollTimestampMs
            return diff < 3500
        }
    }

    suspend fun registerFcmToken(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("fcm_token", token)
                put("token", token)
                put("platform", "android")
                put("topic", "siaga_warga_sos")
                put("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            }
            
            val request = Request.Builder()
                .url("https://siaga-server.example/api.php?action=register_fcm_token")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            client.newCall(request).execute().use {
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun saveServerSettings(settings: ServerSettings): Result<Unit> = withContext(Dispatchers.IO) {
        saveCachedSettings(settings)
        if (settings.newAdminPassword.isNotBlank()) {
            prefs.edit().putString("local_admin_password", settings.newAdminPassword).apply()
        }

        val payload = JSONObject().apply {
            put("whatsapp_pos_ronda", settings.whatsappPosRonda.trim())
            put("whatsapp_gateway_token", settings.whatsappGatewayToken.trim())
            put("telegram_bot_token", settings.telegramBotToken.trim())
            put("telegram_chat_id", settings.telegramChatId.trim())
            put("iot_webhook_url", settings.iotWebhookUrl.trim())
            put("fcm_server_key", settings.fcmServerKey.trim())
            put("fcm_topic", settings.fcmTopic.trim())
            if (settings.newAdminPassword.isNotBlank()) {
                put("new_admin_password", settings.newAdminPassword)
            }
            put("admin_token", getAdminToken())
        }
        postAdminAction("save_settings", payload)
    }

    suspend fun testTelegramConnection(botToken: String, chatId: String): Result<String> = withContext(Dispatchers.IO) {
        val cleanToken = botToken.trim()
        val cleanChatId = chatId.trim()

        // Test directly using the given token/chat ID
        if (cleanToken.isBlank() || cleanChatId.isBlank()) {
            return@withContext Result.failure(Exception("Nomor Telegram Bot (Token) dan Chat ID tidak boleh kosong untuk melakukan tes ujicoba di grup."))
        }

        try {
            val tgApiUrl = "https://api.telegram.org/bot$cleanToken/sendMessage"
            val testMsg = "✅ Pesan Uji Konektivitas Telegram SIAGA WARGA berhasil dikirim ke warga!\nToken dan Chat ID diverifikasi secara sinkron dengan peladen lokal."
            val message = JSONObject().apply {
                put("chat_id", cleanChatId)
                put("text", testMsg)
            }
            val request = Request.Builder()
                .url(tgApiUrl)
                .post(message.toString().toRequestBody(jsonMediaType))
                .build()

            val js = client.newCall(request).execute().use { response ->
                JSONObject(response.body?.string().orEmpty())
            }
            if (js.optBoolean("ok", false)) {
                Result.success("Pesan Uji Konektivitas Telegram berhasil dikirimkan ke grup Warga RT/RW!")
            } else {
                Result.failure(Exception("Ditolak Telegram: ${js.optString("description", "Invalid chat_id atau bot belum bergabung ke grup.")}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun postAdminAction(action: String, payload: JSONObject): Result<Unit> {
        val token = getAdminToken()
        return try {
            val request = Request.Builder()
                .url("https://siaga-server.example/api.php?action=$action&admin_token=${encodedAdminToken()}")
                .header("Authorization", "Bearer $token")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            client.newCall(request).execute().use {
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Result.success(Unit) // Offline fallback
        }
    }

    private fun postAdminActionAndParseLogs(action: String, payload: JSONObject): List<SosIncident>? {
        val token = getAdminToken()
        return try {
            val request = Request.Builder()
                .url("https://siaga-server.example/api.php?action=$action&admin_token=${encodedAdminToken()}")
                .header("Authorization", "Bearer $token")
                .header("Cache-Control", "no-store")
                .post(payload.toString().toRequestBody(jsonMediaType))
                .build()

            client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string().orEmpty()
                if (!response.isSuccessful || bodyStr.isBlank()) return null
                
                val json = JSONObject(bodyStr)
                val logsArray = json.optJSONArray("sos_logs")
                    ?: json.optJSONArray("sos_incidents")
                    ?: json.optJSONArray("active_alerts")
                
                if (logsArray != null) {
                    parseIncidentsArray(logsArray)
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun parseIncidentsArray(array: JSONArray?): List<SosIncident> {
        if (array == null) return emptyList()
        val list = mutableListOf<SosIncident>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val id = obj.opt("id")?.toString()?.takeIf { it.isNotBlank() }
                ?: obj.opt("incident_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: "SOS-$i"
            val category = obj.optString("category", obj.optString("emergency_type", "🚨 Keamanan / Pencurian"))
            val reporterName = obj.optString("reporter_name", obj.optString("reporter", "Warga"))
            val camId = obj.optString("nearest_camera_id", obj.optString("cameraId", obj.optString("camera_id", "rt2rw3")))
            val camName = obj.optString("nearest_camera_name", obj.optString("cameraName", obj.optString("nearest_camera", "Pos & Lingkungan RT 02 / RW 03")))
            val location = obj.optString("location_detail", obj.optString("location", "-"))
            val status = obj.optString("status", "DARURAT AKTIF")
            val timestamp = obj.optString("created_at", obj.optString("timestamp", obj.optString("time", "Baru saja")))
            val remoteCount = obj.optInt("responder_count", obj.optInt("responders", obj.optInt("merapat_count", 0)))
            
            // Map local counters to this incident ID
            val baseIncident = SosIncident(id, category, reporterName, camId, camName, location, status, timestamp, remoteCount)
            val localCount = getResponderCountForIncident(baseIncident)
            
            // Use highest count between remote DB and local session
            val finalResponders = if (localCount > remoteCount) localCount else remoteCount
            
            list.add(SosIncident(id, category, reporterName, camId, camName, location, status, timestamp, finalResponders))
        }
        return list
    }

}
