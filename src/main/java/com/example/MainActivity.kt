package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.example.data.network.SiagaRepository
import com.example.service.SiagaBackgroundMonitorService
import com.example.util.FcmManager

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize FCM Manager
        FcmManager.initialize(applicationContext)

        // Start Background Monitoring Service explicitly on app open
        SiagaBackgroundMonitorService.startMonitoringService(applicationContext)

        enableEdgeToEdge()
        setContent {
            SiagaLingkunganApp()
        }
    }

    /**
     * Clears the foreground poll timestamp before restarting the monitor service, so the service
     * starts with no foreground poll recorded; the service keeps running after the activity stops.
     */
    override fun onStop() {
        super.onStop()
        // Clear foreground poller tracking timestamp
        SiagaRepository.lastForegroundPollTimestampMs = 0L
        // Keep the background service running after the activity stops
        SiagaBackgroundMonitorService.startMonitoringService(applicationContext)
    }
}
