package com.example.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Memulai ulang layanan monitor setiap kali siaran diterima (boot atau alarm restart).
 */
class SiagaBootAndRestartReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_RESTART_MONITOR = "com.example.action.RESTART_SIAGA_MONITOR"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // The action is not checked; every broadcast delivered here starts the monitor.
        SiagaBackgroundMonitorService.startMonitoringService(context)
    }
}
