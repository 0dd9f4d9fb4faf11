/*
 * Holds the whole screen state in one StateFlow and drives it from two endless loops started at
 * construction: a one-second clock tick that also re-reads the siren and notification-permission
 * flags, and a poll that asks the repository for either the public alert feed or the admin feed,
 * depending on the current app mode. Resident (warga) and admin actions copy the state, often
 * optimistically, then call a suspending repository method. On success they overwrite the state
 * with server data, and on failure they restore the cached data. Siren, ding and system
 * notifications go through the two helpers and follow whether any incident still passes
 * isDaruratAktif. One-shot scroll and focus effects travel on two small SharedFlows, not in the
 * state.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.model.CctvCamera
import com.example.data.model.EmergencyCategoryOption
import com.example.data.model.HotlineContact
import com.example.data.model.ServerSettings
import com.example.data.model.SosIncident
import com.example.data.network.SiagaRepository
import com.example.service.SiagaBackgroundMonitorService
import com.example.ui.components.CctvWebViewPool
import com.example.util.AlarmAndLocationHelper
import com.example.util.EmergencyNotificationHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The state and the plain var fields below are changed from UI callbacks and from coroutines in
 * viewModelScope. These coroutines resume on the main dispatcher, so this class does not touch the
 * fields from several threads at once. Both loops started in init run until that scope is
 * cancelled, when the ViewModel is cleared.
 */
class SiagaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SiagaRepository(application)
    /**
     * Both helpers are public so screens can call them directly. This class also reads
     * isSirenPlaying from the siren helper and copies it into the state on every tick and poll.
     */
    val alarmAndLocationHelper = AlarmAndLocationHelper(application)
    val emergencyNotificationHelper = EmergencyNotificationHelper(application)

    /**
     * The initial state is built synchronously from the repository's cache. The first frame
     * therefore already shows the last known cameras, hotlines, announcements, incidents and admin
     * session, before any network poll returns. activeAlerts is the cached incident list narrowed
     * by isDaruratAktif, while adminIncidents keeps every cached incident.
     */
    private val _uiState = MutableStateFlow(
        SiagaUiState(
            hasNotificationPermission = emergencyNotificationHelper.hasNotificationPermission(),
            cameras = repository.getCachedCameras(),
            hotlines = repository.getCachedHotlines(),
            announcements = repository.getCachedAnnouncements(),
            respondedIncidentIds = repository.getRespondedIncidentIds(),
            whatsappPosRonda = repository.getCachedSettings().whatsappPosRonda,
            adminSettings = repository.getCachedSettings(),
            isAdminAuthenticated = repository.isAdminLoggedIn(),
            adminUsername = repository.getAdminUsername(),
            activeAlerts = repository.getCachedIncidents().filter { it.isDaruratAktif() },
            adminIncidents = repository.getCachedIncidents()
        )
    )
    /**
     * Screens get a read-only view. Every write below goes through _uiState.update with a copy, so
     * each change replaces the whole state object.
     */
    val uiState: StateFlow<SiagaUiState> = _uiState.asStateFlow()

    // Events to scroll the screen to the top
    private val _scrollEvents = MutableSharedFlow<ScrollTarget>(extraBufferCapacity = 1)
    /**
     * There is no replay and one extra buffer slot. An emit made while nothing collects is lost.
     * One emit made while the collector is busy waits in the buffer, and a further one suspends
     * until space frees.
     */
    val scrollEvents: SharedFlow<ScrollTarget> = _scrollEvents.asSharedFlow()

    // Events to focus the reporter input field
    private val _focusReporterInputEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Same delivery rules as scrollEvents. Emitting Unit only tells the screen to request focus on
     * the reporter field.
     */
    val focusReporterInputEvents: SharedFlow<Unit> = _focusReporterInputEvents.asSharedFlow()

    // Secret login trigger state
    private var lastLogoTapTimestamp = 0L
    /**
     * These two fields hold the tap counter used by onHeaderLogoTapped. They live outside the
     * state, so counting taps never triggers a recomposition.
     */
    private var logoTapCount = 0

    // Active alert ids seen on the previous admin poll, so the first poll does not ding
    private var previousActiveAlertIds: Set<String>? = null

    /**
     * The service is started before the loops. The clock and the poll each run in their own
     * coroutine, so a slow network call never holds back the clock.
     */
    init {
        // Keep the background monitoring service running
        SiagaBackgroundMonitorService.startMonitoringService(application)

        startRealTimeWibClock()
        startLivePollingLoop()
    }

    /**
     * Meant to be called after the user answers a permission prompt. The clock loop refreshes the
     * same flag every second. This method additionally restarts the monitoring service when
     * permission is present.
     */
    fun refreshNotificationPermissionState() {
        val hasPerm = emergencyNotificationHelper.hasNotificationPermission()
        _uiState.update { it.copy(hasNotificationPermission = hasPerm) }
        if (hasPerm) {
            // Start the monitoring service once notifications are allowed
            SiagaBackgroundMonitorService.startMonitoringService(getApplication())
        }
    }

    /**
     * Both formatters are fixed to the Asia/Jakarta zone and an Indonesian locale, whatever the
     * device settings are. The time reads like "14:05:09 WIB", and the EEEE day name comes out in
     * Indonesian. SimpleDateFormat keeps mutable state, and here each instance is used only inside
     * this one coroutine.
     */
    private fun startRealTimeWibClock() {
        viewModelScope.launch {
            val timeFormat = SimpleDateFormat("HH:mm:ss 'WIB'", Locale("id", "ID"))
            timeFormat.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
            val dateFormat = SimpleDateFormat("EEEE, dd MMM yyyy", Locale("id", "ID"))
            dateFormat.timeZone = TimeZone.getTimeZone("Asia/Jakarta")
            
            // Each tick also re-reads the siren and permission flags. The UI thus catches changes
            // to them that did not go through this ViewModel within about a second.
            while (isActive) {
                val now = Date()
                _uiState.update {
                    it.copy(
                        currentTimeStr = timeFormat.format(now),
                        currentDateStr = dateFormat.format(now),
                        isSirenPlaying = alarmAndLocationHelper.isSirenPlaying(),
                        hasNotificationPermission = emergencyNotificationHelper.hasNotificationPermission()
                    )
                }
                delay(1000)
            }
        }
    }

    /**
     * appMode is read again on every pass, so switching to or from the admin dashboard changes the
     * next request without restarting the loop. Each pass waits for its poll to finish and then
     * 1200 ms, so one cycle takes 1.2 s plus the request time. The timestamp goes into a field on
     * SiagaRepository itself, where other code in the process can read it.
     */
    private fun startLivePollingLoop() {
        viewModelScope.launch {
            while (isActive) {
                // Record when the foreground last polled
                SiagaRepository.lastForegroundPollTimestampMs = System.currentTimeMillis()
                
                // Only ADMIN_DASHBOARD uses the admin feed. WARGA and ADMIN_LOGIN both poll the
                // public alerts.
                if (_uiState.value.appMode == AppMode.ADMIN_DASHBOARD) {
                    pollAdminOnce()
                } else {
                    pollPublicAlertsOnce()
                }
                delay(1200)
            }
        }
    }

    /**
     * Records whether the last public poll, or a successful SOS send, left active alerts. It lets
     * pollPublicAlertsOnce stop the siren on the step from some alerts to none. The admin actions
     * reset it to false when they clear every alert.
     */
    private var hadActiveAlertsPreviously = false

    /**
     * The server's active list is filtered again with isDaruratAktif, so only incidents passing
     * that check reach the notifier, the siren logic and the state. This method is also called
     * directly after admin actions and on return to warga mode. Such a call can run alongside the
     * loop's own call, and whichever finishes last writes the state.
     */
    private suspend fun pollPublicAlertsOnce() {
        val resp = repository.fetchLivePublicAlerts()
        val normalizedActiveAlerts = resp.activeAlerts.filter { it.isDaruratAktif() }

        // Stop the siren once no alert is active anymore
        if (normalizedActiveAlerts.isEmpty()) {
            // Example: the last poll had one alert and this one has none.
            // hadActiveAlertsPreviously is true, so the siren is stopped. A siren started locally
            // with no alert on record is also caught through isSirenPlaying. In both cases the
            // notifier is still synced with an empty list.
            if (hadActiveAlertsPreviously || alarmAndLocationHelper.isSirenPlaying()) {
                alarmAndLocationHelper.stopEmergencySiren()
            }
            emergencyNotificationHelper.syncActiveAlertsAndNotify(emptyList(), resp.whatsappPosRonda)
        } else {
            // The notifier reports whether any alert in the list is new to it. Only then does the
            // ding play, so a repeated poll of the same alerts stays silent.
            val hasNewIncoming = emergencyNotificationHelper.syncActiveAlertsAndNotify(normalizedActiveAlerts, resp.whatsappPosRonda)
            if (hasNewIncoming) {
                alarmAndLocationHelper.playAdminIncomingAlertDing()
            }
        }
        // Set after the siren decision, so the next call compares against this poll's result.
        hadActiveAlertsPreviously = normalizedActiveAlerts.isNotEmpty()

        // The response replaces every list wholesale. respondedIncidentIds comes from the
        // repository's local store, not from the response. The selected camera is kept if its id
        // is still present. Otherwise the first camera's id is used, or the literal "rt2rw3" when
        // the list is empty. Example: selected "cam5", new list [cam1, cam2], result cam1.
        _uiState.update { state ->
            state.copy(
                activeAlerts = normalizedActiveAlerts,
                cameras = resp.cameras,
                hotlines = resp.hotlines,
                announcements = resp.announcements,
                whatsappPosRonda = resp.whatsappPosRonda,
                isOnline = resp.isOnline,
                respondedIncidentIds = repository.getRespondedIncidentIds(),
                isSirenPlaying = alarmAndLocationHelper.isSirenPlaying(),
                selectedNearestCameraId = if (resp.cameras.any { it.id == state.selectedNearestCameraId }) {
                    state.selectedNearestCameraId
                } else {
                    resp.cameras.firstOrNull()?.id ?: "rt2rw3"
                }
            )
        }
    }

    /**
     * The admin variant receives the full incident list and derives the active alerts itself.
     * Unlike the public poll, it never calls syncActiveAlertsAndNotify. It only dings for ids that
     * appeared since the last admin poll, and it silences siren and notifications when nothing is
     * active.
     */
    private suspend fun pollAdminOnce() {
        val resp = repository.fetchAdminLivePoll()
        
        // Compare new IDs of live active alerts with previous ones
        val currentNormalizedActiveAlerts = resp.incidents.filter { it.isDaruratAktif() }
        // Ids are compared as a set, so a reordered list, or an alert whose other fields changed,
        // does not count as incoming.
        val newActiveAlertIds = currentNormalizedActiveAlerts.map { it.id }.toSet()
        // The first admin poll has no previous set, so the alerts already live stay silent.
        val incomingAlertIds = newActiveAlertIds - (previousActiveAlertIds ?: newActiveAlertIds)
        
        // A ding plays when an alert id appears that was absent last poll. Previous {a}, now
        // {a, b}: incoming {b}, ding. Previous {}, now {b}: ding too.
        if (incomingAlertIds.isNotEmpty()) {
            // Play a ding for newly arrived alerts
            alarmAndLocationHelper.playAdminIncomingAlertDing()
        }
        // This field is assigned only here and is kept after leaving the dashboard. On a later
        // return, the first poll compares against the set from the last admin poll. Example: left
        // with {a}, came back while {a, c} are active, so a ding plays for c.
        previousActiveAlertIds = newActiveAlertIds
        
        // Stop the local siren once no alert is active anymore
        val currentActiveAlerts = resp.incidents.filter { it.isDaruratAktif() }
        // Siren and notifications are cleared only when the siren is still playing. Notifications
        // left while the siren is already off are not cancelled by this poll.
        if (currentActiveAlerts.isEmpty() && alarmAndLocationHelper.isSirenPlaying()) {
            alarmAndLocationHelper.stopEmergencySiren()
            emergencyNotificationHelper.cancelAllEmergencyNotifications()
        }

        // whatsappPosRonda and selectedNearestCameraId are left as they are. The admin feed is not
        // used to update them.
        _uiState.update {
            it.copy(
                adminIncidents = resp.incidents,
                activeAlerts = currentActiveAlerts,
                cameras = resp.cameras,
                hotlines = resp.hotlines,
                announcements = resp.announcements,
                isOnline = resp.isOnline,
                respondedIncidentIds = repository.getRespondedIncidentIds(),
                isSirenPlaying = alarmAndLocationHelper.isSirenPlaying()
            )
        }
    }

    // 1. SECRET LOGIN TRIGGER (5 taps on Logo)
    fun onHeaderLogoTapped() {
        // A gap of more than 2800 ms since the previous tap restarts the count at 1. Example: taps
        // at 0, 1000, 2500, 4000 and 5000 ms count 1 to 5 and open the panel on the fifth. A 3000
        // ms pause after the second tap would restart at 1.
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastLogoTapTimestamp > 2800L) {
            logoTapCount = 1
        } else {
            logoTapCount++
        }
        lastLogoTapTimestamp = currentTime

        // The hint appears only on exactly the third tap. After opening, the count returns to 0,
        // so the next quick tap counts as 1 again.
        if (logoTapCount == 3) {
            showSnackbar("Ketuk 2 kali lagi untuk membuka Panel Administrator")
        } else if (logoTapCount >= 5) {
            logoTapCount = 0
            openAdminPanel()
        }
    }

    /**
     * With a stored session, the dashboard opens at once from cached settings and fresh data loads
     * in the background. Without one, the login screen opens with any previous error cleared.
     */
    fun openAdminPanel() {
        if (repository.isAdminLoggedIn()) {
            _uiState.update {
                it.copy(
                    appMode = AppMode.ADMIN_DASHBOARD,
                    isAdminAuthenticated = true,
                    adminUsername = repository.getAdminUsername(),
                    adminSettings = repository.getCachedSettings()
                )
            }
            // Load the dashboard data right away
            viewModelScope.launch {
                // fetchAdminDashboardInitial hands back data, not a Result. There is no failure
                // branch, and its lists are applied when it returns.
                val dash = repository.fetchAdminDashboardInitial()
                _uiState.update {
                    it.copy(
                        activeAlerts = dash.incidents.filter { incident -> incident.isDaruratAktif() },
                        adminIncidents = dash.incidents,
                        cameras = dash.cameras,
                        hotlines = dash.hotlines,
                        announcements = dash.announcements,
                        adminSettings = dash.settings
                    )
                }
            }
        } else {
            _uiState.update { it.copy(appMode = AppMode.ADMIN_LOGIN, adminLoginError = null) }
        }
    }

    /**
     * Only the mode changes and the admin session stays stored, so five logo taps later reopen the
     * dashboard without a login. The immediate poll runs alongside the loop's own poll.
     */
    fun returnToWargaMode() {
        _uiState.update { it.copy(appMode = AppMode.WARGA, adminLoginError = null) }
        // Instantly perform a quick public alert sync
        viewModelScope.launch {
            pollPublicAlertsOnce()
        }
    }

    // 2. ADMIN AUTHENTICATION
    fun loginAdmin(username: String, password: String) {
        // Checked before any coroutine starts. Input made only of spaces counts as blank, and no
        // request is sent.
        if (username.isBlank() || password.isBlank()) {
            _uiState.update { it.copy(adminLoginError = "Username dan password wajib diisi.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isAdminLoading = true, adminLoginError = null) }
            val result = repository.loginAdmin(username, password)
            // On success the dashboard is fetched before the mode switches, so isAdminLoading
            // stays true through both calls. The username sent to the repository is untrimmed,
            // while the one stored in state is trimmed.
            if (result.isSuccess) {
                // Load the dashboard data
                val dash = repository.fetchAdminDashboardInitial()
                _uiState.update {
                    it.copy(
                        isAdminLoading = false,
                        appMode = AppMode.ADMIN_DASHBOARD,
                        isAdminAuthenticated = true,
                        adminUsername = username.trim(),
                        activeAlerts = dash.incidents.filter { incident -> incident.isDaruratAktif() },
                        adminIncidents = dash.incidents,
                        cameras = dash.cameras,
                        hotlines = dash.hotlines,
                        announcements = dash.announcements,
                        adminSettings = dash.settings,
                        adminLoginError = null
                    )
                }
                showSnackbar("Login Admin berhasil. Sesi tersimpan secara permanen.")
            }
            // Exactly one of the success and failure branches runs for a given Result. A failure
            // without a message falls back to a generic text.
            result.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isAdminLoading = false,
                        adminLoginError = err.message ?: "Login gagal"
                    )
                }
            }
        }
    }

    /**
     * Only the stored session and the mode flags change. adminUsername, adminIncidents and
     * adminSettings keep their values in state until something else overwrites them.
     */
    fun logoutAdmin() {
        repository.clearAdminSession()
        _uiState.update {
            it.copy(
                appMode = AppMode.WARGA,
                isAdminAuthenticated = false,
                infoMessage = "Anda telah keluar dari sesi Administrator."
            )
        }
    }

    // 3. WARGA INTERFACE INTERACTIONS
    fun selectWargaTab(tab: WargaTab) {
        // emit is a suspend function, so it runs in a coroutine. With the buffer slot free it
        // returns at once.
        _uiState.update { it.copy(activeWargaTab = tab) }
        viewModelScope.launch {
            _scrollEvents.emit(ScrollTarget.TOP_BANNER)
        }
    }

    /**
     * The order matters. The tab switches first so the SOS form exists, then the scroll is
     * requested. The 250 ms pause gives the scrolled form time to appear before focus is
     * requested, and the highlight is switched off 3.2 s after that. The field error is set when
     * the name is blank and cleared otherwise.
     */
    fun onHeaderPanicButtonClicked() {
        viewModelScope.launch {
            // First, switch tab to PANIC_SOS to ensure SOS form is visible
            _uiState.update { state ->
                state.copy(
                    activeWargaTab = WargaTab.PANIC_SOS,
                    highlightSosForm = true,
                    reporterFieldError = if (state.reporterNameAndBlock.isBlank()) {
                        "Silakan isi Nama Pelapor & Blok Rumah terlebih dahulu sebelum menekan tombol SOS"
                    } else null
                )
            }
            // Emit scroll to top so SOS form is completely in view
            _scrollEvents.emit(ScrollTarget.TOP_BANNER)
            delay(250)
            // Focus the reporter input field
            _focusReporterInputEvents.emit(Unit)
            // Turn the form highlight off after 3.2 seconds
            delay(3200)
            _uiState.update { it.copy(highlightSosForm = false) }
        }
    }

    /**
     * Same tab-then-scroll pattern as selectWargaTab, fixed to the hotline tab.
     */
    fun onHeaderHotlineShortcutClicked() {
        _uiState.update { it.copy(activeWargaTab = WargaTab.HOTLINE) }
        viewModelScope.launch {
            _scrollEvents.emit(ScrollTarget.TOP_BANNER)
        }
    }

    // 4. EMERGENCY BANNER ACTIONS
    fun onCheckNearestCameraFromBanner(incident: SosIncident) {
        // The camera is matched by id or by name, both ignoring case. Example: nearestCameraId
        // "CAM2" matches a camera with id "cam2". With no match the first camera is used, and with
        // an empty list the preview and highlight become null. The filter and search are reset so
        // the chosen camera is not hidden by an earlier filter.
        val cameras = _uiState.value.cameras
        val matchingCam = cameras.find {
            it.id.equals(incident.nearestCameraId, ignoreCase = true) || 
            it.name.equals(incident.nearestCameraName, ignoreCase = true)
        } ?: cameras.firstOrNull()

        _uiState.update {
            it.copy(
                activeWargaTab = WargaTab.LIVE_CCTV,
                highlightedCameraId = matchingCam?.id,
                activePreviewCamera = matchingCam,
                cctvCategoryFilter = "Semua Titik",
                cctvSearchQuery = ""
            )
        }
        // Scroll to top to display the focused camera!
        viewModelScope.launch {
            // The scroll happens first. The highlight is then cleared 4 s later, independent of
            // anything the user does in between.
            _scrollEvents.emit(ScrollTarget.TOP_BANNER)
            // Clear the camera highlight after 4 seconds
            delay(4000)
            _uiState.update { it.copy(highlightedCameraId = null) }
        }
    }

    fun onForwardBannerToWhatsApp(incident: SosIncident) {
        // This lookup uses exact, case-sensitive id equality, unlike the banner camera lookup.
        // When nothing matches, null is passed on as the camera.
        val cam = _uiState.value.cameras.find { it.id == incident.nearestCameraId }
        alarmAndLocationHelper.openWhatsAppEmergency(
            phone = _uiState.value.whatsappPosRonda,
            incident = incident,
            camera = cam
        )
    }

    /**
     * Each device counts once per incident. The check uses both the ids in state and the
     * repository's own record. The state is then updated optimistically before the server answers,
     * and the server's total replaces the count when the request succeeds.
     */
    fun onRespondMerapatToIncident(incident: SosIncident) {
        // Skip processing if this device already responded
        val currentState = _uiState.value
        if (incident.isRespondedBy(currentState.respondedIncidentIds) || repository.hasDeviceResponded(incident)) {
            showSnackbar("✅ Anda sudah tercatat sedang merapat ke lokasi ini (maksimal 1x klik per HP).")
            return
        }

        // Optimistically update local responder count and lock immediately for instant visual feedback!
        val optimisticCount = incident.responderCount + 1
        // Both the id and the canonicalKey go into the set, and list entries match on either. This
        // covers copies of the same report that carry different ids.
        _uiState.update { state ->
            state.copy(
                respondedIncidentIds = state.respondedIncidentIds + incident.id + incident.canonicalKey,
                // Update the active alerts list
                activeAlerts = state.activeAlerts.map { a ->
                    if (a.id == incident.id || a.canonicalKey == incident.canonicalKey) {
                        a.copy(responderCount = maxOf(a.responderCount, optimisticCount))
                    } else {
                        a
                    }
                },
                // Also update the admin incident list
                adminIncidents = state.adminIncidents.map { a ->
                    if (a.id == incident.id || a.canonicalKey == incident.canonicalKey) {
                        a.copy(responderCount = maxOf(a.responderCount, optimisticCount))
                    } else {
                        a
                    }
                },
                infoMessage = "🏃 Terima kasih! Status Anda merapat sedang disinkronkan secara live ($optimisticCount Warga Menuju Lokasi)..."
            )
        }

        viewModelScope.launch {
            val res = repository.respondToSosIncident(incident)
            // The server's total overwrites the optimistic count in both lists. The responded set
            // is reloaded from the repository rather than kept from the optimistic step.
            res.onSuccess { totalCount ->
                val idsSet = repository.getRespondedIncidentIds()
                _uiState.update { state ->
                    state.copy(
                        respondedIncidentIds = idsSet,
                        activeAlerts = state.activeAlerts.map { a ->
                            if (a.id == incident.id || a.canonicalKey == incident.canonicalKey) {
                                a.copy(responderCount = totalCount)
                            } else {
                                a
                            }
                        },
                        adminIncidents = state.adminIncidents.map { a ->
                            if (a.id == incident.id || a.canonicalKey == incident.canonicalKey) {
                                a.copy(responderCount = totalCount)
                            } else {
                                a
                            }
                        },
                        infoMessage = "✅ Tercatat Live! $totalCount Warga / Petugas Ronda sedang menuju lokasi."
                    )
                }
            }
            // On failure only the responded set and the message change. The optimistic counts stay
            // until the next poll replaces the lists.
            res.onFailure { err ->
                // Reload the responded ids stored on this device
                val idsSet = repository.getRespondedIncidentIds()
                _uiState.update {
                    it.copy(
                        respondedIncidentIds = idsSet,
                        infoMessage = err.message ?: "✅ Anda sudah tercatat merapat untuk laporan ini."
                    )
                }
            }
        }
    }

    fun onNavigateToIncidentLocation(incident: SosIncident) {
        alarmAndLocationHelper.openGoogleMapsNavigation(incident)
    }

    /**
     * The filter and search values are stored as given. Any filtering of the camera list is left
     * to the reader of the state.
     */
    fun setCctvCategoryFilter(category: String) {
        _uiState.update { it.copy(cctvCategoryFilter = category) }
    }

    fun setCctvSearchQuery(query: String) {
        _uiState.update { it.copy(cctvSearchQuery = query) }
    }

    /**
     * Acts as a toggle. Choosing the camera whose id is already active closes the preview, and so
     * does passing null. Example: active cam1, tap cam1, preview closes. Active cam1, tap cam2,
     * cam2 opens. Only a full close releases every pooled WebView.
     */
    fun selectActivePreviewCamera(camera: CctvCamera?) {
        _uiState.update { state ->
            val finalActive = if (state.activePreviewCamera?.id == camera?.id) null else camera
            // If closing preview completely, clean up pool entirely
            if (finalActive == null) {
                CctvWebViewPool.releaseAllExcept(null)
            }
            state.copy(
                activePreviewCamera = finalActive
            )
        }
    }

    /**
     * Keeps a per-camera counter in a new map. Example: {} becomes {cam1: 1}, then {cam1: 2}. Each
     * call gives this camera a new value, so anything keyed on it sees a change.
     */
    fun reloadCameraStream(cameraId: String) {
        _uiState.update { state ->
            val currentTokens = state.cameraReloadTokens
            val nextToken = (currentTokens[cameraId] ?: 0) + 1
            state.copy(
                cameraReloadTokens = currentTokens + (cameraId to nextToken)
            )
        }
        showSnackbar("Memuat ulang stream kamera $cameraId...")
    }

    /**
     * Passing null leaves fullscreen.
     */
    fun openFullscreenCamera(camera: CctvCamera?) {
        _uiState.update {
            it.copy(
                fullscreenCamera = camera
            )
        }
    }

    // 5. EMERGENCY SOS FORM UPDATES
    fun selectEmergencyCategory(option: EmergencyCategoryOption) {
        _uiState.update { it.copy(selectedEmergencyCategory = option) }
    }

    /**
     * A non-blank value clears the field error. Emptying the field keeps any existing error but
     * never adds one; only the submit path sets errors.
     */
    fun updateReporterNameAndBlock(value: String) {
        _uiState.update {
            it.copy(
                reporterNameAndBlock = value,
                reporterFieldError = if (value.isNotBlank()) null else it.reporterFieldError
            )
        }
    }

    /**
     * Same rule as the reporter field, applied to the location field and its error.
     */
    fun updateLocationDetailAndGps(value: String) {
        _uiState.update {
            it.copy(
                locationDetailAndGps = value,
                locationFieldError = if (value.isNotBlank()) null else it.locationFieldError
            )
        }
    }

    fun setSendToWhatsAppChecked(checked: Boolean) {
        _uiState.update { it.copy(sendToWhatsAppChecked = checked) }
    }

    fun setPlayAlarmSirenChecked(checked: Boolean) {
        _uiState.update { it.copy(playAlarmSirenChecked = checked) }
    }

    /**
     * While the request runs, isGettingLocation is true and the old location error is cleared. On
     * success, the text from the first "GPS:" onward is dropped and the new coordinate is appended
     * after a dash. Example: "Blok C2 GPS: old" becomes "Blok C2 — <new>". Empty text becomes just
     * the coordinate, and text without the marker is kept whole.
     */
    fun fetchDeviceGpsCoordinates() {
        viewModelScope.launch {
            _uiState.update { it.copy(isGettingLocation = true, locationFieldError = null) }
            val gpsResult = alarmAndLocationHelper.fetchFormattedGpsCoordinate()
            if (gpsResult.isSuccess) {
                val coordinate = gpsResult.getOrThrow()
                _uiState.update { state ->
                    val cleanOld = state.locationDetailAndGps.substringBefore("GPS:").trim()
                    val gluedLoc = if (cleanOld.isNotBlank()) "$cleanOld — $coordinate" else coordinate
                    state.copy(
                        isGettingLocation = false,
                        locationDetailAndGps = gluedLoc,
                        locationFieldError = null
                    )
                }
                showSnackbar("Koordinat GPS akurat berhasil diambil!")
            }
            gpsResult.onFailure { e ->
                _uiState.update {
                    it.copy(
                        isGettingLocation = false,
                        infoMessage = e.message ?: "Gagal mengambil koordinat GPS."
                    )
                }
            }
        }
    }

    /**
     * Both fields are checked after trimming, and both errors are set in one update. Focus goes to
     * the reporter field only when it is the one missing. The state snapshot is taken before the
     * coroutine, so edits made while sending do not change what is sent.
     */
    fun submitSosSignal() {
        val state = _uiState.value
        val reporterBlank = state.reporterNameAndBlock.trim().isEmpty()
        val locationBlank = state.locationDetailAndGps.trim().isEmpty()
        if (reporterBlank || locationBlank) {
            _uiState.update {
                it.copy(
                    highlightSosForm = true,
                    reporterFieldError = if (reporterBlank) {
                        "Wajib diisi! Masukkan Nama Pelapor & Blok Rumah."
                    } else null,
                    locationFieldError = if (locationBlank) {
                        "Wajib diisi! Masukkan Detail Lokasi atau klik Ambil GPS Otomatis."
                    } else null
                )
            }
            if (reporterBlank) {
                viewModelScope.launch { _focusReporterInputEvents.emit(Unit) }
            }
            showSnackbar("Mohon lengkapi Nama Pelapor & Detail Lokasi terlebih dahulu!")
            return
        }

        // Use the first loaded camera, or the first default camera if none is loaded
        val nearestCam = state.cameras.firstOrNull() ?: CctvCamera.defaultCameras().first()

        viewModelScope.launch {
            // The siren starts before the request, so it sounds while the signal is being sent,
            // whatever the result.
            _uiState.update { it.copy(isSendingSos = true) }

            // Fire local siren loudly instantly if chosen
            if (state.playAlarmSirenChecked) {
                alarmAndLocationHelper.startEmergencySiren()
            }

            val result = repository.triggerSos(
                category = state.selectedEmergencyCategory.fullTitle,
                reporterName = state.reporterNameAndBlock,
                nearestCamera = nearestCam,
                locationDetail = state.locationDetailAndGps
            )

            // hadActiveAlertsPreviously is set so that a later public poll with no alerts stops
            // the siren. The notifier is synced with the new incident alone. The lists are then
            // re-read from the repository cache rather than taken from the response.
            result.onSuccess { incident ->
                hadActiveAlertsPreviously = true
                emergencyNotificationHelper.syncActiveAlertsAndNotify(listOf(incident), _uiState.value.whatsappPosRonda)
                val activeList = repository.getCachedIncidents().filter { it.isDaruratAktif() }
                _uiState.update {
                    it.copy(
                        isSendingSos = false,
                        activeAlerts = activeList,
                        isSirenPlaying = alarmAndLocationHelper.isSirenPlaying(),
                        adminIncidents = repository.getCachedIncidents(),
                        infoMessage = "Sinyal Darurat SOS terkirim ke seluruh warga & Pos Ronda!"
                    )
                }

                // Scroll to the emergency banner at the top
                _scrollEvents.emit(ScrollTarget.TOP_BANNER)

                // Open WhatsApp if chosen
                if (state.sendToWhatsAppChecked) {
                    // The scroll is emitted first. The app switches to WhatsApp 350 ms later,
                    // using the current Pos Ronda number rather than the snapshot's.
                    delay(350)
                    alarmAndLocationHelper.openWhatsAppEmergency(
                        phone = _uiState.value.whatsappPosRonda,
                        incident = incident,
                        camera = nearestCam
                    )
                }
            }
            result.onFailure {
                _uiState.update {
                    it.copy(
                        isSendingSos = false,
                        infoMessage = "Gagal mengirim Sinyal Darurat SOS ke server. Periksa koneksi lalu coba lagi."
                    )
                }
            }
        }
    }

    /**
     * The flag is set to false directly, without asking the helper, so the UI updates at once.
     */
    fun stopLocalSirenManually() {
        alarmAndLocationHelper.stopEmergencySiren()
        _uiState.update { it.copy(isSirenPlaying = false) }
    }

    // 6. ADMIN ACTIONS
    fun adminProcessSingleIncident(incident: SosIncident) {
        // The optimistic match covers the incident's id and any other still-active report with the
        // same non-blank reporter name, ignoring case. Several open reports from one reporter are
        // therefore all marked in one step. The siren stops as soon as the optimistic list has no
        // active alert.
        viewModelScope.launch {
            // Optimistically set status text to DIPROSES POS RONDA
            val updatedIncidentsList = _uiState.value.adminIncidents.map {
                val isMatch = it.id == incident.id || 
                    (incident.reporterName.isNotBlank() && it.reporterName.equals(incident.reporterName, ignoreCase = true) && it.isDaruratAktif())
                if (isMatch) {
                    it.copy(status = "DIPROSES POS RONDA")
                } else {
                    it
                }
            }
            val optActiveAlerts = updatedIncidentsList.filter { it.isDaruratAktif() }

            if (optActiveAlerts.isEmpty()) {
                alarmAndLocationHelper.stopEmergencySiren()
                emergencyNotificationHelper.cancelAllEmergencyNotifications()
                hadActiveAlertsPreviously = false
            }

            _uiState.update {
                it.copy(
                    activeAlerts = optActiveAlerts,
                    adminIncidents = updatedIncidentsList,
                    isAdminLoading = true,
                    isSirenPlaying = alarmAndLocationHelper.isSirenPlaying()
                )
            }

            // Send the status update to the server
            val res = repository.updateSosStatus(incident, "DIPROSES POS RONDA")
            // The server returns the full fresh list, which replaces the optimistic one. The siren
            // is checked again against it.
            if (res.isSuccess) {
                val freshIncidents = res.getOrThrow()
                val syncedActiveAlerts = freshIncidents.filter { it.isDaruratAktif() }
                if (syncedActiveAlerts.isEmpty()) {
                    alarmAndLocationHelper.stopEmergencySiren()
                    emergencyNotificationHelper.cancelAllEmergencyNotifications()
                    hadActiveAlertsPreviously = false
                }
                _uiState.update {
                    it.copy(
                        adminIncidents = freshIncidents,
                        activeAlerts = syncedActiveAlerts,
                        isSirenPlaying = alarmAndLocationHelper.isSirenPlaying(),
                        isAdminLoading = false,
                        infoMessage = "Laporan ${incident.reporterName} diubah menjadi DIPROSES POS RONDA. Peringatan di layar warga dihentikan."
                    )
                }
            }
            // The list is restored from the repository cache. A failure without a message sets
            // infoMessage to null, so no message is shown.
            res.onFailure { err ->
                val restoredIncidents = repository.getCachedIncidents()
                _uiState.update {
                    it.copy(
                        adminIncidents = restoredIncidents,
                        activeAlerts = restoredIncidents.filter { i -> i.isDaruratAktif() },
                        isAdminLoading = false,
                        infoMessage = err.message
                    )
                }
            }
            // Refresh the public alerts right away
            pollPublicAlertsOnce()
        }
    }

    /**
     * Same flow as adminProcessSingleIncident, but only the exact id is matched and the status
     * becomes SELESAI.
     */
    fun adminResolveSingleIncident(incident: SosIncident) {
        viewModelScope.launch {
            // Optimistically set status to SELESAI
            val updatedIncidentsList = _uiState.value.adminIncidents.map {
                if (it.id == incident.id) {
                    it.copy(status = "SELESAI")
                } else {
                    it
                }
            }
            val optActiveAlerts = updatedIncidentsList.filter { it.isDaruratAktif() }

            if (optActiveAlerts.isEmpty()) {
                alarmAndLocationHelper.stopEmergencySiren()
                emergencyNotificationHelper.cancelAllEmergencyNotifications()
                hadActiveAlertsPreviously = false
            }

            _uiState.update {
                it.copy(
                    activeAlerts = optActiveAlerts,
                    adminIncidents = updatedIncidentsList,
                    isAdminLoading = true,
                    isSirenPlaying = alarmAndLocationHelper.isSirenPlaying()
                )
            }

            val res = repository.updateSosStatus(incident, "SELESAI")
            if (res.isSuccess) {
                val freshIncidents = res.getOrThrow()
                val syncedActiveAlerts = freshIncidents.filter { it.isDaruratAktif() }
                if (syncedActiveAlerts.isEmpty()) {
                    alarmAndLocationHelper.stopEmergencySiren()
                    emergencyNotificationHelper.cancelAllEmergencyNotifications()
                    hadActiveAlertsPreviously = false
                }
                _uiState.update {
                    it.copy(
                        adminIncidents = freshIncidents,
                        activeAlerts = syncedActiveAlerts,
                        isSirenPlaying = alarmAndLocationHelper.isSirenPlaying(),
                        isAdminLoading = false,
                        infoMessage = "Laporan ${incident.reporterName} ditandai SELESAI."
                    )
                }
            }
            res.onFailure { err ->
                val restoredIncidents = repository.getCachedIncidents()
                _uiState.update {
                    it.copy(
                        adminIncidents = restoredIncidents,
                        activeAlerts = restoredIncidents.filter { i -> i.isDaruratAktif() },
                        isAdminLoading = false,
                        infoMessage = err.message
                    )
                }
            }
            // Refresh the public alerts right away
            pollPublicAlertsOnce()
        }
    }

    /**
     * Siren, notifications and the flag are cleared before any network call. activeAlerts is
     * emptied and stays empty on success. On failure the optimistic statuses remain until the next
     * poll replaces the lists.
     */
    fun adminProcessAllActiveIncidents() {
        viewModelScope.launch {
            // Stop the siren right away
            alarmAndLocationHelper.stopEmergencySiren()
            emergencyNotificationHelper.cancelAllEmergencyNotifications()
            hadActiveAlertsPreviously = false

            val updatedIncidentsList = _uiState.value.adminIncidents.map {
                if (it.isDaruratAktif()) {
                    it.copy(status = "DIPROSES POS RONDA")
                } else {
                    it
                }
            }
            
            _uiState.update {
                it.copy(
                    activeAlerts = emptyList(),
                    adminIncidents = updatedIncidentsList,
                    isAdminLoading = true,
                    isSirenPlaying = false
                )
            }

            val res = repository.processAllActiveSos()
            if (res.isSuccess) {
                val freshIncidents = res.getOrThrow()
                _uiState.update {
                    it.copy(
                        adminIncidents = freshIncidents,
                        activeAlerts = emptyList(),
                        isSirenPlaying = false,
                        isAdminLoading = false,
                        infoMessage = "Semua peringatan DARURAT AKTIF telah dihentikan & diubah ke DIPROSES POS RONDA."
                    )
                }
            }
            res.onFailure { err ->
                _uiState.update { it.copy(isAdminLoading = false, infoMessage = err.message) }
            }
            // Refresh the public alerts right away
            pollPublicAlertsOnce()
        }
    }

    /**
     * Only adminIncidents is replaced by the server's list. activeAlerts is left unchanged here.
     */
    fun adminClearResolvedIncidents() {
        viewModelScope.launch {
            _uiState.update { it.copy(isAdminLoading = true) }
            val res = repository.clearResolvedSos()
            if (res.isSuccess) {
                val freshIncidents = res.getOrThrow()
                _uiState.update {
                    it.copy(
                        adminIncidents = freshIncidents,
                        isAdminLoading = false,
                        infoMessage = "Riwayat laporan berstatus SELESAI berhasil dibersihkan."
                    )
                }
            }
            res.onFailure { err ->
                _uiState.update { it.copy(isAdminLoading = false, infoMessage = err.message) }
            }
        }
    }

    /**
     * Id and name are required. When the URL is blank, it is built from the trimmed id. A blank
     * category gets a default, and a non-blank one is kept untrimmed. The server's full camera
     * list replaces the state list.
     */
    fun adminSaveCamera(id: String, name: String, streamUrl: String, category: String, description: String) {
        if (id.isBlank() || name.isBlank()) {
            showSnackbar("ID Kamera dan Nama Kamera wajib diisi.")
            return
        }
        val finalUrl = streamUrl.trim().ifBlank {
            "https://stream.example/live/play.html?id=${id.trim()}"
        }
        val camera = CctvCamera(
            id = id.trim(),
            name = name.trim(),
            streamUrl = finalUrl,
            category = category.ifBlank { "Pemukiman RT/RW" },
            areaDescription = description.trim()
        )
        viewModelScope.launch {
            val res = repository.saveCamera(camera)
            if (res.isSuccess) {
                val list = res.getOrThrow()
                _uiState.update {
                    it.copy(
                        cameras = list,
                        infoMessage = "Kamera CCTV '${camera.name}' berhasil disimpan."
                    )
                }
            }
            res.onFailure { showSnackbar("Kamera CCTV '${camera.name}' gagal disimpan ke server.") }
        }
    }

    fun adminDeleteCamera(cameraId: String) {
        viewModelScope.launch {
            val res = repository.deleteCamera(cameraId)
            if (res.isSuccess) {
                val list = res.getOrThrow()
                _uiState.update {
                    it.copy(
                        cameras = list,
                        infoMessage = "Kamera '$cameraId' berhasil dihapus."
                    )
                }
            }
            res.onFailure { showSnackbar("Kamera '$cameraId' gagal dihapus di server.") }
        }
    }

    /**
     * The id comes from the current time in milliseconds. When WhatsApp is blank, it falls back to
     * the phone number with every non-digit removed. Example: "(0) 12-34" becomes "01234". Blank
     * role and badge get fixed defaults.
     */
    fun adminSaveHotline(name: String, role: String, phone: String, whatsapp: String, badge: String) {
        if (name.isBlank() || phone.isBlank()) {
            showSnackbar("Nama Instansi/Petugas dan Nomor Telepon wajib diisi.")
            return
        }
        val id = "hotline_${System.currentTimeMillis()}"
        val hotline = HotlineContact(
            id = id,
            name = name.trim(),
            roleDescription = role.trim().ifBlank { "Petugas Siaga 24 Jam" },
            phone = phone.trim(),
            whatsapp = whatsapp.trim().ifBlank { phone.replace(Regex("[^0-9]"), "") },
            badge = badge.trim().ifBlank { "SIAGA 24 JAM" }
        )
        viewModelScope.launch {
            val res = repository.saveHotline(hotline)
            if (res.isSuccess) {
                val list = res.getOrThrow()
                _uiState.update {
                    it.copy(
                        hotlines = list,
                        infoMessage = "Hotline '${hotline.name}' berhasil ditambahkan."
                    )
                }
            }
            res.onFailure { showSnackbar("Hotline '${hotline.name}' gagal disimpan ke server.") }
        }
    }

    fun adminDeleteHotline(hotlineId: String) {
        viewModelScope.launch {
            val res = repository.deleteHotline(hotlineId)
            if (res.isSuccess) {
                val list = res.getOrThrow()
                _uiState.update {
                    it.copy(
                        hotlines = list,
                        infoMessage = "Nomor Hotline berhasil dihapus."
                    )
                }
            }
            res.onFailure { showSnackbar("Nomor Hotline gagal dihapus di server.") }
        }
    }

    /**
     * The author label embeds the admin username from state. Title, message and category are sent
     * untrimmed. The title is trimmed only in the messages.
     */
    fun adminSaveAnnouncement(title: String, message: String, category: String) {
        if (title.isBlank() || message.isBlank()) {
            showSnackbar("Judul dan Isi Pengumuman Warga wajib diisi.")
            return
        }
        viewModelScope.launch {
            val username = "Pengurus RT/RW (${_uiState.value.adminUsername})"
            val res = repository.saveAnnouncement(title, message, category, username)
            if (res.isSuccess) {
                val list = res.getOrThrow()
                _uiState.update {
                    it.copy(
                        announcements = list,
                        infoMessage = "📢 Pengumuman '${title.trim()}' berhasil disiarkan ke Papan Info Warga!"
                    )
                }
            }
            res.onFailure { showSnackbar("Pengumuman '${title.trim()}' gagal disimpan ke server.") }
        }
    }

    fun adminDeleteAnnouncement(announcementId: String) {
        viewModelScope.launch {
            val res = repository.deleteAnnouncement(announcementId)
            if (res.isSuccess) {
                val list = res.getOrThrow()
                _uiState.update {
                    it.copy(
                        announcements = list,
                        infoMessage = "Pengumuman warga berhasil dihapus."
                    )
                }
            }
            res.onFailure { showSnackbar("Pengumuman warga gagal dihapus di server.") }
        }
    }

    /**
     * State is updated on both outcomes. The stored settings have telegramBotToken blanked, so the
     * token is not kept in UI state. A blank WhatsApp number keeps the previous one.
     */
    fun adminSaveServerSettings(settings: ServerSettings) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAdminLoading = true) }
            // State is updated after this call returns; the message tells whether the server took it.
            val res = repository.saveServerSettings(settings)
            _uiState.update {
                it.copy(
                    adminSettings = settings.copy(telegramBotToken = ""),
                    whatsappPosRonda = settings.whatsappPosRonda.ifBlank { it.whatsappPosRonda },
                    isAdminLoading = false,
                    infoMessage = if (res.isSuccess) "Konfigurasi Server MySQL & Integrasi berhasil disimpan!" else "Konfigurasi tersimpan di HP ini, tetapi gagal dikirim ke server."
                )
            }
        }
    }

    /**
     * The success value is the text to show. A failure without a message falls back to a generic
     * text, and the loading flag is cleared in both cases.
     */
    fun adminTestTelegram(botToken: String, chatId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAdminLoading = true) }
            val res = repository.testTelegramConnection(botToken, chatId)
            res.onSuccess { successMsg ->
                _uiState.update {
                    it.copy(
                        isAdminLoading = false,
                        infoMessage = successMsg
                    )
                }
            }
            res.onFailure { err ->
                _uiState.update {
                    it.copy(
                        isAdminLoading = false,
                        infoMessage = err.message ?: "Gagal menguji koneksi Telegram."
                    )
                }
            }
        }
    }

    /**
     * A StateFlow does not emit a value equal to the current one. Without clearing, showing the
     * same text twice in a row would not produce a second update.
     */
    fun clearSnackbarMessage() {
        _uiState.update {
            it.copy(
                infoMessage = null
            )
        }
    }

    /**
     * Public entry point for screens. It routes into the same infoMessage field as the internal
     * messages.
     */
    fun showInfoMessage(message: String) {
        showSnackbar(message)
    }

    private fun showSnackbar(msg: String) {
        _uiState.update { it.copy(infoMessage = msg) }
    }

    /**
     * The siren is stopped here, and the loops end with viewModelScope. The monitoring service is
     * not stopped by this method.
     */
    override fun onCleared() {
        super.onCleared()
        alarmAndLocationHelper.stopEmergencySiren()
    }
}
