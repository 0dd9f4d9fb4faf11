/*
 * Draws the administrator side: a login form, and a dashboard whose tab strip switches between
 * five sections for incidents, cameras, hotlines, announcements and server settings. Every screen
 * reads one SiagaUiState snapshot and sends every action to a SiagaViewModel method. The only
 * local state is form text and the selected tab, held with rememberSaveable. Results come back
 * only through the state, as new lists, the loading flag, a login error or refilled settings.
 * Small private helpers give every section the same card, field and button look and attach the
 * test tags used to find elements.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CctvCamera
import com.example.data.model.SosIncident
import com.example.data.model.WargaAnnouncement
import com.example.ui.theme.CharcoalBorder
import com.example.ui.theme.CharcoalHeaderGradient
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.CrimsonRedLight
import com.example.ui.theme.CrispPureWhite
import com.example.ui.theme.CrispWhiteText
import com.example.ui.theme.CyberGold
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.DeepGoldAccent
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.LightCardBorder
import com.example.ui.theme.MatteCharcoal
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.SoftCoolGrey
import com.example.ui.theme.SoftCoolGreyDarker
import com.example.ui.theme.StatusProcessedAmber
import com.example.ui.theme.StatusProcessedBg
import com.example.ui.theme.StatusResolvedBg
import com.example.ui.theme.StatusResolvedGreen
import com.example.ui.theme.SubtleSlateText
import com.example.ui.theme.TelegramBlue
import com.example.ui.viewmodel.SiagaUiState
import com.example.ui.viewmodel.SiagaViewModel

/**
 * Dashboard tabs in display order. entries drives the tab strip, label is the shown text, and the
 * lowercased name builds the tab's test tag, for example HOTLINE gives admin_tab_hotline. A new
 * entry also needs a branch in the dashboard's when.
 */
private enum class AdminSection(val label: String) {
    INSIDEN("Insiden"), CCTV("CCTV"), HOTLINE("Hotline"), INFO("Info"), SERVER("Server")
}

@Composable
fun AdminLoginScreen(state: SiagaUiState, viewModel: SiagaViewModel) {
    // The typed credentials are kept across configuration changes and are only read when the
    // button calls loginAdmin; nothing from state is ever written back into them.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SoftCoolGrey)
            .verticalScroll(rememberScrollState())
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(CharcoalHeaderGradient)
                .padding(horizontal = 20.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = CyberGold, modifier = Modifier.size(36.dp))
            Spacer(Modifier.size(8.dp))
            Text("Panel Administrator", color = CrispWhiteText, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Text(
                "Khusus Pengurus RT/RW & Pos Ronda",
                color = MutedSlateText,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }

        AdminCard(title = "Masuk Akun Admin", modifier = Modifier.padding(16.dp)) {
            AdminField(username, { username = it }, "Username", "admin_login_username")
            AdminField(password, { password = it }, "Password", "admin_login_password", isSecret = true)
            // The error line is shown only while adminLoginError is non-null, so it disappears as
            // soon as the ViewModel clears it.
            state.adminLoginError?.let {
                Text(
                    it,
                    color = CrimsonRed,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("admin_login_error")
                )
            }
            // The button stays enabled with blank fields: the ViewModel gives the error for them.
            AdminButton(
                text = if (state.isAdminLoading) "Memeriksa..." else "Masuk Panel Admin",
                tag = "btn_admin_login",
                enabled = !state.isAdminLoading,
                modifier = Modifier.fillMaxWidth(),
                onClick = { viewModel.loginAdmin(username, password) }
            )
            // The spinner shows for the same span in which the button is disabled and its label
            // changes, so a second login cannot be started mid-check. align works here because
            // AdminCard gives its content a ColumnScope.
            if (state.isAdminLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp)
                        .align(Alignment.CenterHorizontally),
                    color = DeepGoldAccent,
                    strokeWidth = 2.dp
                )
            }
            // Leaving through this button switches appMode, which removes this screen from
            // composition, so the typed username and password are dropped.
            TextButton(
                onClick = { viewModel.returnToWargaMode() },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("btn_admin_login_back")
            ) {
                Text("← Kembali ke Layar Warga", color = SubtleSlateText)
            }
        }
    }
}

@Composable
fun AdminDashboardScreen(state: SiagaUiState, viewModel: SiagaViewModel) {
    // The selected tab is local UI state that starts at INSIDEN and survives configuration
    // changes; the ViewModel is never told which tab is open.
    var section by rememberSaveable { mutableStateOf(AdminSection.INSIDEN) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SoftCoolGrey)
    ) {
        AdminHeader(state, viewModel)

        // Each tab gets weight(1f), so the five tabs share the width left after the 4dp gaps
        // equally, whatever their label length; maxLines = 1 keeps a label from wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MatteCharcoal)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            AdminSection.entries.forEach { s ->
                val selected = s == section
                // Modifier order matters here. clip comes before background, which gives the pill
                // shape. clickable comes before padding, so the padded area is tappable too.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) CyberGold else DeepCharcoal)
                        .clickable { section = s }
                        .padding(vertical = 7.dp)
                        .testTag("admin_tab_${s.name.lowercase()}"),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        s.label,
                        color = if (selected) DeepCharcoal else CrispWhiteText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
            }
        }

        // weight(1f) gives this column all the height left under the header and tabs, and only
        // this part scrolls; the header and tab strip stay fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only the chosen section is composed, so a half-filled form in one section is
            // discarded when another tab is picked.
            when (section) {
                AdminSection.INSIDEN -> IncidentsSection(state, viewModel)
                AdminSection.CCTV -> CamerasSection(state, viewModel)
                AdminSection.HOTLINE -> HotlinesSection(state, viewModel)
                AdminSection.INFO -> AnnouncementsSection(state, viewModel)
                AdminSection.SERVER -> ServerSettingsSection(state, viewModel)
            }
        }
    }
}

@Composable
private fun AdminHeader(state: SiagaUiState, viewModel: SiagaViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CharcoalHeaderGradient)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Panel Administrator", color = CyberGold, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(
                    "Masuk sebagai: ${state.adminUsername}",
                    color = CrispWhiteText,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("admin_username_label")
                )
            }
            // This reads the same isAdminLoading flag as the login screen, so any admin call in
            // progress shows a spinner here whichever tab is open.
            if (state.isAdminLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(18.dp)
                        .testTag("admin_loading"),
                    color = CyberGold,
                    strokeWidth = 2.dp
                )
            }
        }
        // The dot and the text take their colour from the same isOnline check; when offline, the
        // text says local cached data is shown.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (state.isOnline) StatusResolvedGreen else CrimsonRed)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                if (state.isOnline) "Server Online" else "Server Offline • data cache lokal",
                color = if (state.isOnline) StatusResolvedGreen else CrimsonRed,
                fontSize = 11.sp,
                fontFamily = JetBrainsMonoFontFamily,
                modifier = Modifier.testTag("admin_online_status")
            )
        }
        // Mode Warga only switches back to the citizen screen, while Keluar calls logoutAdmin;
        // both have weight(1f) and split the row evenly. The border outlines the dark button
        // against the dark header.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdminButton(
                text = "← Mode Warga",
                tag = "btn_admin_back_warga",
                container = MatteCharcoal,
                content = CrispWhiteText,
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, CharcoalBorder, RoundedCornerShape(12.dp)),
                onClick = { viewModel.returnToWargaMode() }
            )
            AdminButton(
                text = "Keluar",
                tag = "btn_admin_logout",
                container = CrimsonRed,
                content = CrispWhiteText,
                modifier = Modifier.weight(1f),
                onClick = { viewModel.logoutAdmin() }
            )
        }
    }
}

@Composable
private fun IncidentsSection(state: SiagaUiState, viewModel: SiagaViewModel) {
    // Only incidents for which isDaruratAktif() is true are counted. The count labels the bulk
    // button and disables it at zero; for example, 3 active out of 5 gives the label "Proses Semua
    // Aktif (3)".
    val activeCount = state.adminIncidents.count { it.isDaruratAktif() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AdminButton(
            text = "Proses Semua Aktif ($activeCount)",
            tag = "btn_process_all_incidents",
            container = CrimsonRed,
            content = CrispWhiteText,
            enabled = activeCount > 0,
            modifier = Modifier.weight(1f),
            onClick = { viewModel.adminProcessAllActiveIncidents() }
        )
        // Enabled only when at least one incident has isSelesai, so an empty list disables both
        // buttons.
        AdminButton(
            text = "Bersihkan Selesai",
            tag = "btn_clear_resolved_incidents",
            container = MatteCharcoal,
            content = CrispWhiteText,
            enabled = state.adminIncidents.any { it.isSelesai },
            modifier = Modifier.weight(1f),
            onClick = { viewModel.adminClearResolvedIncidents() }
        )
    }
    // On an empty list only this hint is shown, since the forEach below then adds no cards.
    if (state.adminIncidents.isEmpty()) {
        Text("Belum ada laporan darurat yang masuk.", color = SubtleSlateText, fontSize = 13.sp)
    }
    state.adminIncidents.forEach { IncidentCard(it, viewModel) }
}

@Composable
private fun IncidentCard(incident: SosIncident, viewModel: SiagaViewModel) {
    // Branch order decides the colours when flags overlap. Active wins red even if isSelesai or
    // isDiproses is also true, and resolved takes priority over processed. Any other status is
    // grey.
    val (statusColor, statusBg) = when {
        incident.isDaruratAktif() -> CrimsonRed to CrimsonRedLight
        incident.isSelesai -> StatusResolvedGreen to StatusResolvedBg
        incident.isDiproses -> StatusProcessedAmber to StatusProcessedBg
        else -> SubtleSlateText to SoftCoolGreyDarker
    }
    // The card title is the incident category, and the test tag embeds the incident id so each
    // card can be found on its own.
    AdminCard(title = incident.category, modifier = Modifier.testTag("admin_incident_${incident.id}")) {
        // The status string is shown as stored, in a pill coloured by the pair chosen above.
        Text(
            incident.status,
            color = statusColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = JetBrainsMonoFontFamily,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(statusBg)
                .padding(horizontal = 10.dp, vertical = 3.dp)
                .testTag("incident_status_${incident.id}")
        )
        DetailLine("Pelapor", incident.reporterName)
        DetailLine("Lokasi", incident.locationDetail)
        // Falls back to the camera id when the name is blank; if both are blank, DetailLine prints
        // "-".
        DetailLine("CCTV terdekat", incident.nearestCameraName.ifBlank { incident.nearestCameraId })
        DetailLine("Waktu", incident.createdAt)
        // The count is always shown and the names only when there are any: a count of 2 with names
        // A and B reads "2 (A, B)", while 0 with no names reads "0".
        DetailLine(
            "Warga merapat",
            "${incident.responderCount}" +
                if (incident.responderNames.isEmpty()) "" else " (${incident.responderNames.joinToString()})"
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only an active alert can be taken over by the pos; an already processed one can
            // still be closed.
            if (incident.isDaruratAktif()) {
                AdminButton(
                    text = "Proses",
                    tag = "btn_process_incident_${incident.id}",
                    container = StatusProcessedAmber,
                    content = CrispWhiteText,
                    modifier = Modifier.weight(1f),
                    onClick = { viewModel.adminProcessSingleIncident(incident) }
                )
            }
            // Selesai shows for every unresolved incident, active or processed, so an active one
            // shows both buttons, each taking half the row.
            if (!incident.isSelesai) {
                AdminButton(
                    text = "Selesai",
                    tag = "btn_resolve_incident_${incident.id}",
                    container = StatusResolvedGreen,
                    content = CrispWhiteText,
                    modifier = Modifier.weight(1f),
                    onClick = { viewModel.adminResolveSingleIncident(incident) }
                )
            }
        }
    }
}

@Composable
private fun CamerasSection(state: SiagaUiState, viewModel: SiagaViewModel) {
    // Editor form state. Category starts at CctvCamera.FILTER_RTRW and returns there after an
    // accepted save.
    var id by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf(CctvCamera.FILTER_RTRW) }
    var description by rememberSaveable { mutableStateOf("") }

    AdminCard(title = "Tambah / Ubah Kamera CCTV") {
        // Saving with an existing id replaces that camera.
        AdminField(id, { id = it }, "ID Kamera (unik)", "camera_form_id")
        AdminField(name, { name = it }, "Nama Kamera", "camera_form_name")
        // The label says a blank URL is built from the ID; the form itself passes the field to
        // adminSaveCamera exactly as typed.
        AdminField(url, { url = it }, "URL Stream (kosong = dibuat dari ID)", "camera_form_url")
        // Category is a free-text field, not a picker, so any typed value is sent.
        AdminField(category, { category = it }, "Kategori", "camera_form_category")
        AdminField(description, { description = it }, "Deskripsi Area", "camera_form_description", singleLine = false)
        AdminButton(
            text = "Simpan Kamera",
            tag = "btn_save_camera",
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                viewModel.adminSaveCamera(id, name, url, category, description)
                // Cleared only when the ViewModel accepts the input, so a refused form keeps it.
                if (id.isNotBlank() && name.isNotBlank()) {
                    id = ""; name = ""; url = ""; category = CctvCamera.FILTER_RTRW; description = ""
                }
            }
        )
    }
    // The count in the title comes from state.cameras, so it changes only when the ViewModel
    // publishes a new list after a save or delete.
    AdminCard(title = "Daftar Kamera (${state.cameras.size})") {
        // The detail puts id and category on one line and the stream URL on the next; AdminItemRow
        // cuts it off after three lines.
        state.cameras.forEach { cam ->
            AdminItemRow(
                title = cam.name,
                detail = "${cam.id} • ${cam.category}\n${cam.streamUrl}",
                tag = "admin_camera_${cam.id}",
                onDelete = { viewModel.adminDeleteCamera(cam.id) }
            )
        }
    }
}

@Composable
private fun HotlinesSection(state: SiagaUiState, viewModel: SiagaViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var role by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var whatsapp by rememberSaveable { mutableStateOf("") }
    var badge by rememberSaveable { mutableStateOf("") }

    AdminCard(title = "Tambah Nomor Hotline") {
        AdminField(name, { name = it }, "Nama Instansi / Petugas", "hotline_form_name")
        AdminField(role, { role = it }, "Deskripsi Tugas", "hotline_form_role")
        AdminField(phone, { phone = it }, "Nomor Telepon", "hotline_form_phone")
        // The label tells the user that a blank WhatsApp number is taken from the phone number;
        // the form sends the blank value as is.
        AdminField(whatsapp, { whatsapp = it }, "WhatsApp (62..., kosong = dari telepon)", "hotline_form_whatsapp")
        AdminField(badge, { badge = it }, "Label Badge (mis. POLRI)", "hotline_form_badge")
        AdminButton(
            text = "Simpan Hotline",
            tag = "btn_save_hotline",
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                viewModel.adminSaveHotline(name, role, phone, whatsapp, badge)
                if (name.isNotBlank() && phone.isNotBlank()) {
                    // The form is cleared under the same pattern as the camera form, here needing
                    // name and phone; role, WhatsApp and badge may stay blank.
                    name = ""; role = ""; phone = ""; whatsapp = ""; badge = ""
                }
            }
        )
    }
    AdminCard(title = "Daftar Hotline (${state.hotlines.size})") {
        // The detail joins badge, phone and WhatsApp on one line, with the role description below
        // it.
        state.hotlines.forEach { h ->
            AdminItemRow(
                title = h.name,
                detail = "${h.badge} • ${h.phone} • WA ${h.whatsapp}\n${h.roleDescription}",
                tag = "admin_hotline_${h.id}",
                onDelete = { viewModel.adminDeleteHotline(h.id) }
            )
        }
    }
}

@Composable
private fun AnnouncementsSection(state: SiagaUiState, viewModel: SiagaViewModel) {
    var title by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }
    // Category starts as INFO PENTING, and a template or an accepted save sets it again.
    var category by rememberSaveable { mutableStateOf("INFO PENTING") }

    AdminCard(title = "Siarkan Pengumuman Warga") {
        Text("Template cepat:", color = SubtleSlateText, fontSize = 12.sp)
        // Each template triple is destructured into title, message and category. A click
        // overwrites all three fields, replacing anything typed, and sends nothing until the
        // broadcast button is pressed. The index builds the tag, for example
        // announcement_template_0.
        WargaAnnouncement.QUICK_TEMPLATES.forEachIndexed { index, (tTitle, tMessage, tCategory) ->
            AdminButton(
                text = tTitle,
                tag = "announcement_template_$index",
                container = SoftCoolGreyDarker,
                content = MatteCharcoal,
                modifier = Modifier.fillMaxWidth(),
                onClick = { title = tTitle; message = tMessage; category = tCategory }
            )
        }
        AdminField(title, { title = it }, "Judul Pengumuman", "announcement_form_title")
        AdminField(message, { message = it }, "Isi Pengumuman", "announcement_form_message", singleLine = false)
        AdminField(category, { category = it }, "Kategori", "announcement_form_category")
        AdminButton(
            text = "Siarkan ke Papan Info Warga",
            tag = "btn_save_announcement",
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                viewModel.adminSaveAnnouncement(title, message, category)
                if (title.isNotBlank() && message.isNotBlank()) {
                    // Resets to the same values the form started with.
                    title = ""; message = ""; category = "INFO PENTING"
                }
            }
        )
    }
    // The title shows how many announcements are in state, and each one can be deleted by its id.
    AdminCard(title = "Pengumuman Aktif (${state.announcements.size})") {
        state.announcements.forEach { a ->
            AdminItemRow(
                title = a.title,
                detail = "${a.category} • ${a.author} • ${a.createdAt}\n${a.message}",
                tag = "admin_announcement_${a.id}",
                onDelete = { viewModel.adminDeleteAnnouncement(a.id) }
            )
        }
    }
}

/**
 * The form is a local copy of state.adminSettings; nothing reaches the ViewModel until one of the
 * two buttons is pressed.
 */
@Composable
private fun ServerSettingsSection(state: SiagaUiState, viewModel: SiagaViewModel) {
    // Keyed on the settings in state, so the form refills when the dashboard data arrives or a
    // save comes back (the ViewModel blanks the bot token there).
    var form by remember(state.adminSettings) { mutableStateOf(state.adminSettings) }

    AdminCard(title = "Pengaturan Server & Integrasi") {
        // Each field replaces one property through copy, so the form always remains a whole
        // settings object that can be sent in a single call.
        AdminField(form.whatsappPosRonda, { form = form.copy(whatsappPosRonda = it) }, "WhatsApp Pos Ronda", "settings_whatsapp_pos_ronda")
        AdminField(form.whatsappGatewayToken, { form = form.copy(whatsappGatewayToken = it) }, "Token WhatsApp Gateway", "settings_whatsapp_gateway_token")
        AdminField(form.telegramBotToken, { form = form.copy(telegramBotToken = it) }, "Token Bot Telegram", "settings_telegram_bot_token")
        AdminField(form.telegramChatId, { form = form.copy(telegramChatId = it) }, "Chat ID Telegram", "settings_telegram_chat_id")
        AdminField(form.iotWebhookUrl, { form = form.copy(iotWebhookUrl = it) }, "URL Webhook Sirine IoT", "settings_iot_webhook_url")
        AdminField(form.fcmServerKey, { form = form.copy(fcmServerKey = it) }, "FCM Server Key", "settings_fcm_server_key")
        AdminField(form.fcmTopic, { form = form.copy(fcmTopic = it) }, "FCM Topic", "settings_fcm_topic")
        // Masked like the login password; the label says a blank value leaves the current admin
        // password unchanged.
        AdminField(
            form.newAdminPassword,
            { form = form.copy(newAdminPassword = it) },
            "Password Admin Baru (kosong = tidak diubah)",
            "settings_new_admin_password",
            isSecret = true
        )
        // Sends the whole form, including untouched fields, and is disabled while isAdminLoading,
        // so no second save starts while one is running.
        AdminButton(
            text = "Simpan Pengaturan Server",
            tag = "btn_save_settings",
            enabled = !state.isAdminLoading,
            modifier = Modifier.fillMaxWidth(),
            onClick = { viewModel.adminSaveServerSettings(form) }
        )
        // The test uses the token and chat id currently typed in the form, even unsaved ones, not
        // the values held in state.
        AdminButton(
            text = "Tes Koneksi Telegram",
            tag = "btn_test_telegram",
            container = TelegramBlue,
            content = CrispWhiteText,
            enabled = !state.isAdminLoading,
            modifier = Modifier.fillMaxWidth(),
            onClick = { viewModel.adminTestTelegram(form.telegramBotToken, form.telegramChatId) }
        )
    }
}

/**
 * Shared card frame. The same 16dp rounded shape is used for the border and the card, so the
 * outline follows the corners. The title comes first, then the caller's content in a column with
 * 14dp padding and 8dp spacing. The content has a ColumnScope receiver, so callers can use align.
 */
@Composable
private fun AdminCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, LightCardBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = CrispPureWhite),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                title,
                color = MatteCharcoal,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            content()
        }
    }
}

/**
 * Wraps OutlinedTextField with gold focus colours and full width. isSecret only masks what is
 * drawn on screen; the value passed to onValueChange stays plain text. The tag is attached for
 * tests.
 */
@Composable
private fun AdminField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    isSecret: Boolean = false,
    singleLine: Boolean = true
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 12.sp) },
        singleLine = singleLine,
        visualTransformation = if (isSecret) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = DeepGoldAccent,
            focusedLabelColor = DeepGoldAccent,
            cursorColor = DeepGoldAccent
        ),
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
    )
}

/**
 * Every admin button shares 12dp corners and bold, centred 12sp text; the defaults are a gold
 * container with dark content. The tag is appended after the caller's modifier, so the caller's
 * weight and border still apply.
 */
@Composable
private fun AdminButton(
    text: String,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    container: Color = CyberGold,
    content: Color = DeepCharcoal,
    enabled: Boolean = true
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content),
        modifier = modifier.testTag(tag)
    ) {
        Text(text, fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Blank or whitespace-only values print as "-"; for example, label Lokasi with an empty value
 * gives "Lokasi: -".
 */
@Composable
private fun DetailLine(label: String, value: String) {
    Text("$label: ${value.ifBlank { "-" }}", color = SubtleSlateText, fontSize = 12.sp)
}

/**
 * A list entry with a delete icon. The end padding is only 2dp because IconButton brings its own
 * touch area. The delete button's tag is the row tag plus _delete, for example admin_camera_
 * followed by the id and _delete.
 */
@Composable
private fun AdminItemRow(
    title: String,
    detail: String,
    tag: String,
    onDelete: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SoftCoolGrey)
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 2.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the texts all the width the icon does not use, which keeps the delete
        // icon at the far end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = MatteCharcoal,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(detail, color = SubtleSlateText, fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onDelete, modifier = Modifier.testTag("${tag}_delete")) {
            // The description includes the item title, so a screen reader names the entry that the
            // delete action removes.
            Icon(Icons.Default.Delete, contentDescription = "Hapus $title", tint = CrimsonRed)
        }
    }
}
