package com.example.data.model

/**
 * Only announcements has a default, so the other lists must always be supplied.
 */
data class PublicPollResponse(
    val activeAlerts: List<SosIncident>,   // Currently active SOS alerts
    val cameras: List<CctvCamera>,         // List of cameras
    val hotlines: List<HotlineContact>,    // Contact directory for village security/medic/police
    val announcements: List<WargaAnnouncement> = emptyList(), // Announcements for residents
    val whatsappPosRonda: String,          // Target phone number for WhatsApp alerts
    val isOnline: Boolean
)
