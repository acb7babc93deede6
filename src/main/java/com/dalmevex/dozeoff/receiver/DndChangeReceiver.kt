/*
 * Re-arms the heartbeat pulse whenever the interruption filter changes. It acts only when the
 * stored protection level is nonzero and protection_enabled is true. The current DND state is only
 * logged and does not affect the decision.
 */
package com.dalmevex.dozeoff.receiver

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Listens for [NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED] to
 * detect when the user toggles Do Not Disturb (or any other interruption
 * filter). While protection is active, re-arms the heartbeat chain immediately.
 */
class DndChangeReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "DndChangeReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED) return

        val policy = context.getSharedPreferences("dozeoff_prefs", Context.MODE_PRIVATE)
        if (policy.getInt("protection_level", 0) == 0) return
        // A missing protection_enabled key defaults to false, so nothing is scheduled until that
        // flag is written as true.
        if (!policy.getBoolean("protection_enabled", false)) return

        Log.d(TAG, "DND state changed. Active: ${HeartbeatReceiver.isDndActive(context)}")
        // Schedules the next pulse without checking whether DozeOffService is running.
        HeartbeatReceiver.scheduleNextPulse(context)
    }
}
