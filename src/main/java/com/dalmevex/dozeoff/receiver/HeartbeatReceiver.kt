/*
 * The heartbeat: a silent alarm every pulse_interval_minutes (10 by default) that wakes the phone
 * briefly out of deep sleep, so that held-back notifications arrive. Balanced (level 1) sets an
 * exact alarm allowed while idle when Android lets the app, and an inexact one otherwise; Max
 * (level 2) keeps a standing alarm clock, which Android treats as the user's own alarm. Each pulse
 * schedules the next; while Do Not Disturb is on no pulse is set, and DndChangeReceiver sets one
 * again when it ends. Under Balanced, a pulse that finds the phone in deep idle also places a
 * brief alarm clock (the short lead) to bring it out. After a restart this receiver starts
 * DozeOffService and records the boot.
 */
package com.dalmevex.dozeoff.receiver

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import app.system.SystemHelper
import com.dalmevex.dozeoff.MainActivity
import com.dalmevex.dozeoff.service.DozeOffService
import com.dalmevex.dozeoff.service.ServiceStarter

class HeartbeatReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "HeartbeatReceiver"
        const val ACTION_PULSE = "com.dalmevex.dozeoff.PULSE"
        const val ACTION_SHORT_LEAD = "com.dalmevex.dozeoff.SHORT_LEAD"
        /** How far ahead the short lead rings, and how long it counts as recently placed. */
        const val SHORT_LEAD_MS = 60_000L

        /** Elapsed time at which the short lead was last placed, 0 when never. */
        @Volatile
        private var shortLeadPlacedAt = 0L

        private fun prefs(context: Context) =
            context.getSharedPreferences("dozeoff_prefs", Context.MODE_PRIVATE)

        private fun alarmIntent(context: Context, action: String): PendingIntent =
            PendingIntent.getBroadcast(
                context, 0, Intent(context, HeartbeatReceiver::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        private fun canScheduleExact(alarmManager: AlarmManager) =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()

        /** True while any interruption filter other than "all" is on. */
        @JvmStatic
        fun isDndActive(context: Context): Boolean {
            val filter = context.getSystemService(NotificationManager::class.java).currentInterruptionFilter
            return filter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
        }

        /** Max keeps a standing alarm clock. */
        @JvmStatic
        fun usesStandingClockNow(context: Context) = prefs(context).getInt("protection_level", 0) == 2

        @JvmStatic
        fun isUsingBalancedScheduling(context: Context) = prefs(context).getInt("protection_level", 0) == 1

        @JvmStatic
        fun shortLeadRecentlyPlaced(): Boolean {
            val placedAt = shortLeadPlacedAt
            return placedAt != 0L && SystemClock.elapsedRealtime() - placedAt < SHORT_LEAD_MS
        }

        /** Replaces the pending pulse with one pulse_interval_minutes ahead, unless DND is on. */
        @JvmStatic
        fun scheduleNextPulse(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            val pulse = alarmIntent(context, ACTION_PULSE)
            alarmManager.cancel(pulse)
            if (isDndActive(context)) {
                Log.d(TAG, "Do Not Disturb is on, pulses paused")
                return
            }
            val delay = prefs(context).getInt("pulse_interval_minutes", 10) * 60_000L
            val exact = canScheduleExact(alarmManager)
            if (usesStandingClockNow(context) && exact) {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(System.currentTimeMillis() + delay, showIntent(context)),
                    pulse,
                )
            } else if (exact) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pulse,
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pulse,
                )
            }
        }

        /** Cancels the pending pulse and short lead. */
        @JvmStatic
        fun cancelPulse(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            alarmManager.cancel(alarmIntent(context, ACTION_PULSE))
            alarmManager.cancel(alarmIntent(context, ACTION_SHORT_LEAD))
            shortLeadPlacedAt = 0L
        }

        /** Places a brief alarm clock SHORT_LEAD_MS ahead of the current wall time. */
        @JvmStatic
        @JvmOverloads
        fun placeShortLeadAlarmClock(context: Context, mode: String = "BALANCED") {
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            if (!canScheduleExact(alarmManager)) return
            Log.d(TAG, "Placing the short lead for $mode")
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(System.currentTimeMillis() + SHORT_LEAD_MS, showIntent(context)),
                alarmIntent(context, ACTION_SHORT_LEAD),
            )
            shortLeadPlacedAt = SystemClock.elapsedRealtime()
        }

        private fun showIntent(context: Context): PendingIntent =
            PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
            )
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val prefs = prefs(context)
        if (prefs.getInt("protection_level", 0) == 0 || !prefs.getBoolean("protection_enabled", false)) return
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                ServiceStarter.startForegroundService(context, Intent(context, DozeOffService::class.java))
                SystemHelper.onBootHandled(context)
            }
            ACTION_PULSE -> {
                if (isUsingBalancedScheduling(context) &&
                    context.getSystemService(PowerManager::class.java).isDeviceIdleMode) {
                    placeShortLeadAlarmClock(context)
                }
                scheduleNextPulse(context)
            }
        }
    }
}
