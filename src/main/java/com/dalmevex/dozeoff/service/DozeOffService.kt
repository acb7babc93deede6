/*
 * The protection itself: a foreground service with a small status notification that keeps the
 * heartbeat alarm chain going while protection is on. It registers DndChangeReceiver, since the
 * interruption-filter broadcast reaches only registered receivers, and it cancels the heartbeat
 * when it is stopped.
 */
package com.dalmevex.dozeoff.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.dalmevex.dozeoff.MainActivity
import com.dalmevex.dozeoff.foss.R
import com.dalmevex.dozeoff.receiver.DndChangeReceiver
import com.dalmevex.dozeoff.receiver.HeartbeatReceiver

/**
 * MainActivity.applyMode stops it with stopService at level 0, which runs onDestroy and clears the
 * alarms.
 */
class DozeOffService : Service() {

    companion object {
        const val CHANNEL_ID = "dozeoff_status"
        const val NOTIFICATION_ID = 1
    }

    /**
     * One receiver instance lives as long as the service: onCreate registers it and onDestroy must
     * unregister this same object.
     */
    private val dndReceiver = DndChangeReceiver()

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from Android O. Below that, NotificationCompat does not
        // use the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Protection status", NotificationManager.IMPORTANCE_MIN),
            )
        }
        registerReceiver(dndReceiver, IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first, even on the path that stops at once. A service started
        // through startForegroundService must call it promptly, or Android raises an error.
        startForeground(NOTIFICATION_ID, buildNotification())
        val prefs = getSharedPreferences("dozeoff_prefs", MODE_PRIVATE)
        // Level 0, or the enabled flag off, ends the service. START_NOT_STICKY keeps Android from
        // recreating it.
        if (prefs.getInt("protection_level", 0) == 0 || !prefs.getBoolean("protection_enabled", false)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // scheduleNextPulse cancels the pending pulse before setting one. A repeated start, for
        // example after a mode change, reschedules with the current level and interval instead of
        // stacking alarms.
        HeartbeatReceiver.scheduleNextPulse(this)
        // START_STICKY lets Android recreate the service after killing it, with a null intent,
        // which this method does not read.
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(dndReceiver)
        // cancelPulse clears both the pulse and the short lead, so stopping protection leaves
        // neither alarm pending.
        HeartbeatReceiver.cancelPulse(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_shield)
        .setContentTitle("DozeOff is keeping your notifications on time")
        .setContentIntent(
            PendingIntent.getActivity(
                this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setOngoing(true)
        .build()
}
