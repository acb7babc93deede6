/*
 * Handles the system's time-changed broadcast: it reads the saved protection level and, when
 * protection is on, re-arms whichever HeartbeatReceiver alarm is in use. The standing-clock branch
 * is checked first, so Balanced is handled only when it is off. Any exception is logged rather
 * than rethrown.
 */
package com.dalmevex.dozeoff.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Re-arms Max's standing clock whenever the system clock is changed.
 *
 * A brief lead that was placed recently is re-placed against the new wall time too,
 * both under Max's standing clock and under Balanced scheduling.
 */
class TimeChangeReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "TimeChangeReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent gives a null action, which never equals the time-changed constant, so it
        // is ignored like any other action.
        if (intent?.action != Intent.ACTION_TIME_CHANGED) return
        try {
            val prefs = context.getSharedPreferences("dozeoff_prefs", Context.MODE_PRIVATE)
            val protectionLevel = prefs.getInt("protection_level", 0)
            if (protectionLevel == 0) return // protection is off; no clock to invalidate

            if (HeartbeatReceiver.usesStandingClockNow(context)) {
                Log.d(TAG, "System time changed, re-arming Max's standing clock")
                // Checked before the pulse below re-arms the alarm.
                val brief = HeartbeatReceiver.shortLeadRecentlyPlaced()
                HeartbeatReceiver.scheduleNextPulse(context)
                if (brief) {
                    // This runs after scheduleNextPulse, so the brief lead is placed after the
                    // pulse has been re-armed.
                    HeartbeatReceiver.placeShortLeadAlarmClock(context, "MAX")
                }
            } else if (HeartbeatReceiver.isUsingBalancedScheduling(context) &&
                HeartbeatReceiver.shortLeadRecentlyPlaced()) {
                Log.d(TAG, "System time changed, re-placing Balanced's brief clock")
                // This is called without the mode argument that the Max branch passes.
                HeartbeatReceiver.placeShortLeadAlarmClock(context)
            }
        } catch (e: Exception) {
            // Only the message is logged; nothing is retried.
            Log.e(TAG, "Re-arm after time change failed: ${e.message}")
        }
    }
}
