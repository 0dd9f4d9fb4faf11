package com.example.data.model

/**
 * Combined payload retrieved from the admin polling API.
 */
data class AdminPollResponse(
    val incidents: List<SosIncident>,
    val cameras: List<CctvCamera>,
    val hotlines: List<HotlineContact>,
    val announcements: List<WargaAnnouncement> = emptyList(),
    val settings: ServerSettings,
    val isOnline: Boolean
)
