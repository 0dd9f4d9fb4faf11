/*
 * Sends a test message to a Telegram chat through the Bot API sendMessage method and turns the
 * outcome into a Result that holds an Indonesian status text. The token and chat ID are trimmed
 * and checked before any network work. The HTTP call runs synchronously on the shared client, and
 * exceptions it throws are returned as Result.failure.
 */
package com.example.data.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun SiagaRepository.testTelegramConnectionBody(
    botToken: String,
    chatId: String
): Result<String> {
    val cleanToken = botToken.trim()
    val cleanChatId = chatId.trim()
    if (cleanToken.isBlank() || cleanChatId.isBlank()) {
        return Result.failure(IllegalArgumentException("Token Bot Telegram dan Chat ID wajib diisi terlebih dahulu."))
    }
    val timestamp = SimpleDateFormat(
        "dd MMM yyyy HH:mm:ss 'WIB'",
        Locale("id", "ID")
    ).format(Date())
    val messageText = """
            🛡️ *UJI KONEKSI SIAGA WARGA BERHASIL*
            
            Sistem Keamanan Lingkungan & Panic Button Siaga Warga telah terhubung ke grup/channel Telegram ini.
            ⏱️ Waktu Uji: $timestamp
            ✅ Status Server: ONLINE (siaga-warga.example)
        """.trimIndent()
    // The token goes into the URL path as the Bot API requires, giving
    // base/bot<token>/sendMessage.
    val telegramUrl = "${SiagaRepository.TELEGRAM_API_BASE}/bot$cleanToken/sendMessage"
    val payload = JSONObject().apply {
        put("chat_id", cleanChatId)
        put("text", messageText)
        // Markdown parse mode makes the asterisk-wrapped heading render in bold.
        put("parse_mode", "Markdown")
    }
    return try {
        val request = Request.Builder()
            .url(telegramUrl)
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // The use block closes the response even if reading the body throws.
        httpClient.newCall(request).execute().use { resp ->
            val bodyStr = resp.body?.string().orEmpty()
            if (resp.isSuccessful) {
                Result.success("Pesan uji berhasil dikirim ke Telegram ($cleanChatId)!")
            } else {
                // Telegram's JSON description field is preferred; when the body is not valid JSON,
                // errMsg is null and the HTTP code is shown instead.
                val errMsg = runCatching { JSONObject(bodyStr).optString("description") }.getOrNull()
                Result.failure(IllegalStateException("Gagal mengirim ke Telegram: ${errMsg ?: "HTTP ${resp.code}"}"))
            }
        }
    } catch (e: Exception) {
        Result.failure(IllegalStateException("Gagal menghubungi API Telegram: ${e.localizedMessage ?: "Cek koneksi internet"}"))
    }
}
