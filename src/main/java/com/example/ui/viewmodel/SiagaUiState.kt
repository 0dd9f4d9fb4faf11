package com.example.ui.viewmodel

import com.example.data.model.CctvCamera
import com.example.data.model.EmergencyCategoryOption
import com.example.data.model.HotlineContact
import com.example.data.model.ServerSettings
import com.example.data.model.SosIncident
import com.example.data.model.WargaAnnouncement

/**
 * Every field has a default, so SiagaUiState() is a complete starting state.
 * EmergencyCategoryOption.ALL must not be empty, because first() throws NoSuchElementException
 * when the default is built. Cameras, hotlines and announcements start from the model defaults,
 * not empty lists, and isOnline starts true. A null preview, fullscreen or highlighted
 * camera means none is active. A null field error or status message means nothing is shown. A
 * camera with no entry in cameraReloadTokens has no reload token.
 */
data class SiagaUiState(
    val appMode: AppMode = AppMode.WARGA,
    val activeWargaTab: WargaTab = WargaTab.BERANDA,

    // --- WIB CLOCK & SERVER HEALTH ---
    val currentTimeStr: String = "00:00:00 WIB",
    val currentDateStr: String = "",
    val isOnline: Boolean = true,
    val hasNotificationPermission: Boolean = false,

    // --- ALERTS FEED ---
    val activeAlerts: List<SosIncident> = emptyList(),
    val respondedIncidentIds: Set<String> = emptySet(),

    // --- CCTV FEED & SEARCH FILTERS ---
    val cameras: List<CctvCamera> = CctvCamera.defaultCameras(),
    val hotlines: List<HotlineContact> = HotlineContact.defaultHotlines(),
    val announcements: List<WargaAnnouncement> = WargaAnnouncement.defaultAnnouncements(),
    val whatsappPosRonda: String = "6281234567890",
    val cctvCategoryFilter: String = "Semua Titik",
    val cctvSearchQuery: String = "",

    // --- PER-CAMERA RELOAD TOKENS ---
    val cameraReloadTokens: Map<String, Int> = emptyMap(), // Camera ID to reload token

    // --- CAMERA PREVIEW & FULLSCREEN ---
    val activePreviewCamera: CctvCamera? = null,
    val fullscreenCamera: CctvCamera? = null,
    val highlightedCameraId: String? = null,

    // --- EMERGENCY SOS INPUT FORM STATES ---
    val selectedEmergencyCategory: EmergencyCategoryOption = EmergencyCategoryOption.ALL.first(),
    val reporterNameAndBlock: String = "",
    val selectedNearestCameraId: String = "rt2rw3", // Default nearest CCTV ID
    val locationDetailAndGps: String = "",
    val sendToWhatsAppChecked: Boolean = true,
    val playAlarmSirenChecked: Boolean = true,
    val isGettingLocation: Boolean = false,
    val isSendingSos: Boolean = false,

    // Form highlight and field error feedback
    val highlightSosForm: Boolean = false,
    val reporterFieldError: String? = null,
    val locationFieldError: String? = null,
    val isSirenPlaying: Boolean = false,

    // --- ADMIN PORTAL AUTHENTICATION & MANAGEMENT STATES ---
    val isAdminAuthenticated: Boolean = false,
    val adminUsername: String = "admin",
    val adminIncidents: List<SosIncident> = emptyList(),
    val adminSettings: ServerSettings = ServerSettings(),
    val isAdminLoading: Boolean = false,
    val adminLoginError: String? = null,

    // --- APP STATUS MESSAGES ---
    val infoMessage: String? = null
)

enum class AppMode { WARGA, ADMIN_LOGIN, ADMIN_DASHBOARD }

enum class WargaTab { BERANDA, PANIC_SOS, HOTLINE, LIVE_CCTV }

enum class ScrollTarget { TOP_BANNER }
