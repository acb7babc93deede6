/*
 * Reacts to the system broadcast sent when the exact-alarm permission changes. When a nonzero
 * protection level is stored, it either re-arms the heartbeat pulse through HeartbeatReceiver or
 * starts DozeOffService through ServiceStarter, depending on whether that service appears in the
 * running-services list.
 */
package com.dalmevex.dozeoff.receiver

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.dalmevex.dozeoff.service.DozeOffService
import com.dalmevex.dozeoff.service.ServiceStarter

/**
 * Listens for [AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED]
 * (API 31+). Fires when the user grants or revokes the SCHEDULE_EXACT_ALARM
 * permission in system settings. If Dozeoff protection is active, re-arms the
 * heartbeat chain when the service is running, otherwise restarts the service.
 */
class AlarmPermissionReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "AlarmPermissionReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // The action constant exists only from API 31, so older devices return before the action
        // is compared.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) return
        if (intent?.action != AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) return

        try {
            val policy = context.getSharedPreferences("dozeoff_prefs", Context.MODE_PRIVATE)
            // A stored level of 0, or no stored level, means protection is off and nothing is
            // restored; unlike the DND receiver, protection_enabled is not read here.
            if (policy.getInt("protection_level", 0) == 0) return

            val running = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .getRunningServices(Int.MAX_VALUE)
            // Matches entries by fully qualified class name; any single entry for DozeOffService
            // counts as alive.
            val alive = running.any { DozeOffService::class.java.name == it.service.className }
            // A running service only needs its next pulse scheduled, while a missing service is
            // started instead.
            if (alive) {
                Log.d(TAG, "Alarm permission granted, re-arming chain")
                HeartbeatReceiver.scheduleNextPulse(context)
            } else {
                Log.d(TAG, "Alarm permission granted, restarting service")
                ServiceStarter.startService(
                    context,
                    Intent(context, DozeOffService::class.java)
                )
            }
        } catch (e: Exception) {
            // Failures from the service lookup, scheduling or start call are logged and swallowed,
            // so onReceive does not throw.
            Log.e(TAG, "Could not restore protection: ${e.message}")
        }
    }
}
