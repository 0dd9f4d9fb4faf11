/*
 * Holds eight string settings, each with a default, so ServerSettings() builds a full instance and
 * copy() can replace single values.
 */
package com.example.data.model

data class ServerSettings(
    val whatsappPosRonda: String = "6281234567890",
    val whatsappGatewayToken: String = "",
    val telegramBotToken: String = "",
    val telegramChatId: String = "",
    val iotWebhookUrl: String = "http://192.168.1.50/siren",
    val fcmServerKey: String = "",
    val fcmTopic: String = "siaga_warga_sos",
    val newAdminPassword: String = ""
)
