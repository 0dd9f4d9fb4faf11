/*
 * Creates the app's notification channels and posts two kinds of notification: a quiet ongoing
 * status notification for a background monitor, and loud per-incident alarm notifications.
 * syncActiveAlertsAndNotify compares active incidents against a key set stored in
 * SharedPreferences and passes only unseen ones to showEmergencyBroadcastNotification. That method
 * builds open-app, WhatsApp and map actions, posts the alert, and records its notification ID in
 * the same preferences file. cancelAllEmergencyNotifications later uses those IDs to clear the
 * tray and resets both stored sets. Channels are created on construction and again before each
 * build, so callers need no setup order.
 */
package com.example.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.R
import com.example.data.model.SosIncident
import java.net.URLEncoder

/**
 * Persistent state lives in the preferences file rather than in fields, so separate instances
 * share the same notified keys and notification IDs.
 */
class EmergencyNotificationHelper(private val context: Context) {

    companion object {
        /**
         * Channel settings such as sound, vibration and importance are fixed once a channel ID
         * exists on the device, so changing them below only takes effect under a new ID.
         */
        const val CHANNEL_ID_EMERGENCY = "siaga_warga_emergency_channel_v3"
        const val CHANNEL_NAME_EMERGENCY = "Peringatan Darurat SOS Warga"
        
        const val CHANNEL_ID_MONITOR = "siaga_warga_background_monitor_v1"
        const val CHANNEL_NAME_MONITOR = "Siaga Darurat 24 Jam (Background)"
        const val FOREGROUND_MONITOR_NOTIFICATION_ID = 8801
        
        /**
         * Holds two string sets: incident keys already handled by the sync, and IDs of posted
         * alarm notifications.
         */
        private const val PREFS_NOTIF = "siaga_emergency_notif_tracker"
        private const val KEY_NOTIFIED_SET = "notified_alert_keys"
        private const val KEY_ACTIVE_NOTIF_IDS = "active_notif_ids"
        
        /**
         * Alarm notification IDs fall in 9000..13095, because the low 12 bits of the incident id
         * hash are added to this base.
         */
        private const val NOTIFICATION_BASE_ID = 9000
    }

    /**
     * The application context is used so the preferences object does not hold an Activity.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE)

    init {
        createNotificationChannels()
    }

    /**
     * Checks whether the app is currently allowed to post notifications.
     */
    fun hasNotificationPermission(): Boolean {
        // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant. Earlier
        // versions have no such permission, so the user's app-level notification toggle is checked
        // instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * Creates the two notification channels -> 1 for the background monitor & 1 for urgent SOS pop-ups!
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8. If the service is unavailable, both channels are
            // skipped silently.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // High priority SOS channel
            val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) 
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // Alarm usage routes the channel sound through the alarm stream rather than the
            // notification stream.
            val audioAttr = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()

            // Calling createNotificationChannel with an existing ID only refreshes name and
            // description, which makes the repeated calls from the build methods harmless.
            val emergencyChannel = NotificationChannel(
                CHANNEL_ID_EMERGENCY,
                CHANNEL_NAME_EMERGENCY,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifikasi prioritas tinggi saat warga menekan tombol darurat Panic Button (SOS)"
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                // The pattern is delay, then alternating on/off times in ms: starts at once,
                // buzzes 600, 600, 800 and 1000 with 200 ms gaps, 3600 ms in total.
                vibrationPattern = longArrayOf(0, 600, 200, 600, 200, 800, 200, 1000)
                setSound(soundUri, audioAttr)
                setBypassDnd(true) // bypass silent/dnd mode!
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannel(emergencyChannel)

            // Low priority background monitoring service channel
            val monitorChannel = NotificationChannel(
                CHANNEL_ID_MONITOR,
                CHANNEL_NAME_MONITOR,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Menjaga koneksi pantauan peringatan darurat SOS tetap aktif saat aplikasi ditutup"
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
                setShowBadge(false)
                // Secret visibility keeps the monitor notification off the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            manager.createNotificationChannel(monitorChannel)
        }
    }

    /**
     * Builds background service sticky notification.
     */
    fun buildForegroundMonitorNotification(activeCount: Int = 0): Notification {
        // Ensures the monitor channel exists even if it was deleted after this instance was built.
        createNotificationChannels()

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 8800 is fixed, so each rebuild replaces the same PendingIntent instead of
        // adding a new one.
        val pIntent = PendingIntent.getActivity(
            context,
            8800,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // With activeCount 3 the title reads "🚨 3 DARURAT AKTIF • Ketuk untuk membuka". Zero or
        // any negative value falls back to the idle texts.
        val statusTitle = if (activeCount > 0) "🚨 $activeCount DARURAT AKTIF • Ketuk untuk membuka" else "SENTRANET • Pantauan SOS 24 Jam Aktif"
        val statusText = if (activeCount > 0) "Peringatan darurat warga sedang berlangsung di lingkungan Anda!" else "Siap menerima notifikasi darurat meski aplikasi ditutup"

        return NotificationCompat.Builder(context, CHANNEL_ID_MONITOR)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(statusTitle)
            .setContentText(statusText)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pIntent)
            .build()
    }

    /**
     * Diff state synchronizer: checks all active SOS emergencies,
     * compares with previously sent notifications in SharedPreferences,
     * and triggers urgent full-screen SOS pop-up notifications for any BRAND NEW alerts!
     */
    @Synchronized
    fun syncActiveAlertsAndNotify(activeAlerts: List<SosIncident>, whatsappPosRonda: String): Boolean {
        // Only incidents whose isDaruratAktif() is true take part, both for new pop-ups and for
        // which stored keys survive.
        val validAlerts = activeAlerts.filter { it.isDaruratAktif() }
        
        // No active incident means every stored key is stale, so the tray and both stored sets are
        // reset.
        if (validAlerts.isEmpty()) {
            // If no active emergencies exist, clear tray and notification history
            val previouslyNotified = prefs.getStringSet(KEY_NOTIFIED_SET, emptySet()) ?: emptySet()
            // Skips the cancel and the write when there was nothing stored, so repeated empty
            // syncs touch no preferences.
            if (previouslyNotified.isNotEmpty()) {
                cancelAllEmergencyNotifications()
                prefs.edit()
                    .remove(KEY_NOTIFIED_SET)
                    .remove(KEY_ACTIVE_NOTIF_IDS)
                    .apply()
            }
            return false
        }

        val previouslyNotifiedKeys = prefs.getStringSet(KEY_NOTIFIED_SET, emptySet()) ?: emptySet()
        // The set from getStringSet must not be modified in place, so a copy is edited and written
        // back.
        val nextNotifiedKeys = previouslyNotifiedKeys.toMutableSet()

        var hasNewNotificationsTriggered = false

        // Trigger notifications for any high-priority emergencies that haven't been notified yet!
        for (alert in validAlerts) {
            // The key combines id and reporterName. The same id with a changed reporter name
            // counts as a new incident and pops up again.
            val uniqueKey = "${alert.id}_${alert.reporterName}"
            // add() returns false for a key already present, so each incident pops up once for as
            // long as it stays active, however often this sync runs. Without permission nothing
            // shows, so the alert is kept under a silent key and pops up once permission is granted.
            if (nextNotifiedKeys.add(if (hasNotificationPermission()) uniqueKey else "$uniqueKey#silent")) {
                // Shows the pop-up!
                showEmergencyBroadcastNotification(alert, whatsappPosRonda)
                // This is also set when the alert was stored under its silent key and nothing was
                // shown.
                hasNewNotificationsTriggered = true
            }
        }

        // Cleanup keys of alerts that are no longer active
        val currentValidKeys = validAlerts.map { "${it.id}_${it.reporterName}" }.flatMap { listOf(it, "$it#silent") }.toSet()
        // Drops keys of incidents no longer active, while keeping both plain and silent forms of
        // current ones. Example: keys {A_x, B_y#silent} with only B active leave {B_y#silent}.
        nextNotifiedKeys.retainAll(currentValidKeys)

        // Persist
        if (nextNotifiedKeys != previouslyNotifiedKeys) {
            // Set equality means the write happens only when a key was added or removed.
            prefs.edit().putStringSet(KEY_NOTIFIED_SET, nextNotifiedKeys).apply()
        }

        return hasNewNotificationsTriggered
    }

    /**
     * Directly pop-ups the high-priority alert notification with custom actions.
     */
    fun showEmergencyBroadcastNotification(incident: SosIncident, whatsappPosRonda: String) {
        createNotificationChannels()
        // Without permission nothing is posted and no ID is recorded; the caller's key bookkeeping
        // handles showing it later.
        if (!hasNotificationPermission()) return

        // 1. Force wake up the device screen briefly
        wakeUpScreenBriefly()

        // 2. Intent to open main activity
        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The open-app intents are identical for every incident, so the id hash as request code
        // keeps one incident's PendingIntent from replacing another's. The +1 and +2 codes below
        // keep the three actions apart.
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            incident.id.hashCode(),
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 3. Intent for instant direct WhatsApp message to Pos Ronda admin
        val cleanPhone = whatsappPosRonda.replace(Regex("[^0-9]"), "").let {
            // Non-digits are stripped first; a number such as "(021) 555" becomes "021555", then
            // "6221555".
            when {
                it.startsWith("0") -> "62" + it.substring(1)
                // An input with no digits at all falls back to a fixed number.
                it.isBlank() -> "6281234567890"
                else -> it
            }
        }
        
        val waText = """
            🚨 *PERINGATAN DARURAT WARGA (SOS)* 🚨
            • *Kategori:* ${incident.category}
            • *Pelapor & Blok:* ${incident.reporterName}
            • *Lokasi / GPS:* ${incident.locationDetail}
            • *Waktu:* ${incident.createdAt}
            _Mohon petugas & warga segera merapat ke lokasi!_
        """.trimIndent()
        
        // URLEncoder applies form encoding, so the line breaks and emoji of the message survive as
        // percent escapes and spaces become "+".
        val waUrl = "https://wa.me/$cleanPhone?text=${URLEncoder.encode(waText, "UTF-8")}"
        val waIntent = Intent(Intent.ACTION_VIEW, Uri.parse(waUrl)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val waPendingIntent = PendingIntent.getActivity(
            context,
            incident.id.hashCode() + 1,
            waIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 4. Action Intent to open incident directly on Google Maps for Security Nav
        val gmapsRouteUrl = incident.buildGoogleMapsRouteUrl()
        val mapsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(gmapsRouteUrl)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val mapsPendingIntent = PendingIntent.getActivity(
            context,
            incident.id.hashCode() + 2,
            mapsIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Below Android 8 the sound and vibration set on this builder apply; from Android 8 the
        // channel's own settings take precedence.
        val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) 
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notifTitle = "🚨 DARURAT: ${incident.category}"
        val shortSummary = "Pelapor: ${incident.reporterName} • Lokasi: ${incident.locationDetail}"
        val fullDetailsText = buildString {
            append("⚠️ Kategori: ${incident.category}\n")
            append("👤 Pelapor & Blok: ${incident.reporterName}\n")
            append("📍 Lokasi / GPS: ${incident.locationDetail}\n")
            // The responder line is omitted when the count is zero or negative.
            if (incident.responderCount > 0) {
                append("🏃 Respon Warga: ${incident.responderCount} Warga Menuju Lokasi\n")
            }
            append("⏱️ Waktu: ${incident.createdAt}\n")
            append("Ketuk '🗺️ Navigasi ke Lokasi Pelapor' untuk membuka rute Google Maps!")
        }

        // The full-screen intent, with high priority set to true, lets the alert open the app over
        // a locked screen. The same PendingIntent also serves as tap target and as the "Buka
        // Aplikasi" action.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_EMERGENCY)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(notifTitle)
            .setContentText(shortSummary)
            .setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(notifTitle)
                .bigText(fullDetailsText)
                .setSummaryText("SENTRANET • Sinyal SOS Aktif"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(soundUri)
            .setVibrate(longArrayOf(0, 600, 200, 600, 200, 800, 200, 1000))
            .setColor(0xFFDC2626.toInt()) // Alarming red
            .setAutoCancel(true)
            .setContentIntent(openAppPendingIntent)
            .setFullScreenIntent(openAppPendingIntent, true)
            .addAction(
                android.R.drawable.ic_dialog_map,
                "🗺️ Navigasi ke Lokasi Pelapor",
                mapsPendingIntent
            )
            .addAction(
                android.R.drawable.ic_menu_view,
                "Buka Aplikasi",
                openAppPendingIntent
            )
            .addAction(
                android.R.drawable.ic_menu_send,
                "Teruskan WA",
                waPendingIntent
            )
            .build()

        // Notify!
        try {
            // Example: a hash whose low 12 bits are 0x345 (837) gives ID 9837. Re-posting the same
            // incident reuses its ID and replaces the earlier notification.
            val notificationId = NOTIFICATION_BASE_ID + (incident.id.hashCode() and 0xFFF)
            NotificationManagerCompat.from(context).notify(notificationId, notification)
            
            // Track this notification ID for clean-up later
            val currentNotifIds = prefs.getStringSet(KEY_ACTIVE_NOTIF_IDS, emptySet()) ?: emptySet()
            // Stored as strings because SharedPreferences only keeps string sets. The same copy
            // rule as for the key set applies.
            val updatedNotifIds = currentNotifIds.toMutableSet()
            updatedNotifIds.add(notificationId.toString())
            // Reached only after notify returned, so an ID is tracked only when posting did not
            // throw.
            prefs.edit().putStringSet(KEY_ACTIVE_NOTIF_IDS, updatedNotifIds).apply()
        } catch (e: Throwable) {
            // Ignore notify failures
        }
    }

    /**
     * Clears all active urgent emergency popups from the tray.
     */
    fun cancelAllEmergencyNotifications() {
        try {
            val notifManager = NotificationManagerCompat.from(context)
            val activeIds = prefs.getStringSet(KEY_ACTIVE_NOTIF_IDS, emptySet()) ?: emptySet()
            if (activeIds.isNotEmpty()) {
                for (idStr in activeIds) {
                    // Entries that do not parse as an Int are skipped rather than aborting the
                    // loop.
                    idStr.toIntOrNull()?.let { notifManager.cancel(it) }
                }
            }
            // Runs even when no IDs were tracked, so the key history is always reset and every
            // still-active incident pops up again on the next sync.
            prefs.edit()
                .remove(KEY_ACTIVE_NOTIF_IDS)
                .remove(KEY_NOTIFIED_SET)
                .apply()
        } catch (e: Throwable) {
            // Ignore failures
        }
    }

    /**
     * Triggers a momentary wake lock to turn on display if completely locked.
     */
    private fun wakeUpScreenBriefly() {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            // The wake lock is taken only when the screen is off. An already-on screen is left
            // alone.
            if (!pm.isInteractive) {
                @Suppress("DEPRECATION")
                val wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "SiagaWarga:EmergencySosWakeLock"
                )
                // A timed acquire releases itself after 5000 ms, so no release call is needed.
                wl.acquire(5000L) // Keep screen on for 5 seconds
            }
        } catch (e: Throwable) {
            // Ignore wake lock failures
        }
    }
}
