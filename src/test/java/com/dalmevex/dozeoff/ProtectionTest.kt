/*
 * Exercises DozeOff's keep-awake protection under Robolectric: the service started at
 * returningUser levels 1, 2 and 0, the four broadcast receivers, and the settings screen's
 * interval radios. Each test starts from resetProcess() with exact alarms allowed, then reads the
 * results back through the shadow AlarmManager, the shadow application's started services and
 * registered receivers, and the preferences returned by prefs(). pulseIn is the shared check. It
 * requires exactly one scheduled alarm and measures how far away it rings, so every test that
 * calls it also proves that no stray second alarm was left armed.
 */
package com.dalmevex.dozeoff

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.widget.RadioButton
import com.dalmevex.dozeoff.foss.R
import com.dalmevex.dozeoff.receiver.AlarmPermissionReceiver
import com.dalmevex.dozeoff.receiver.DndChangeReceiver
import com.dalmevex.dozeoff.receiver.HeartbeatReceiver
import com.dalmevex.dozeoff.receiver.TimeChangeReceiver
import com.dalmevex.dozeoff.service.DozeOffService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ProtectionTest {

    /**
     * A getter, so the shadow is looked up on each use rather than held in a field.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        resetProcess()
        // Allows exact alarms before each test, so code that checks this permission takes its
        // granted path unless a test changes it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** The one pending pulse, checked to ring the given minutes from now. */
    private fun pulseIn(minutes: Int): ShadowAlarmManager.ScheduledAlarm {
        val pending = alarms.scheduledAlarms
        assertEquals(1, pending.size)
        val alarm = pending[0]
        // RTC_WAKEUP triggers are wall-clock milliseconds, while the elapsed types count from
        // boot, so the clock used for the distance must match the alarm's type: level 2's alarm
        // clock is RTC and level 1's pulse is elapsed realtime.
        val now = if (alarm.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
        // The distance must fall within 30 seconds of the expected minutes; pulseIn(10) accepts a
        // trigger between 570,000 and 630,000 ms away.
        assertEquals((minutes * 60_000L).toDouble(), (alarm.triggerAtTime - now).toDouble(), 30_000.0)
        return alarm
    }

    /**
     * Calls onReceive directly with a bare Intent, so no manifest filter or runtime registration
     * is involved and the receiver sees only the action.
     */
    private fun send(receiver: android.content.BroadcastReceiver, action: String) =
        receiver.onReceive(app, Intent(action))

    @Test
    fun balancedServiceRunsInTheForegroundAndEachPulseSchedulesTheNext() {
        // Level 1 gives a foreground notification on the service's channel and an elapsed-realtime
        // pulse that may fire while idle.
        returningUser(1)
        val service = Robolectric.buildService(DozeOffService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals(DozeOffService.CHANNEL_ID, notification.channelId)
        val first = pulseIn(10)
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, first.type)
        assertTrue(first.allowWhileIdle)

        // Firing the alarm and idling must leave exactly one new pulse ten minutes out, so each
        // pulse re-arms the next instead of adding to it.
        alarms.fireAlarm(first)
        idle()
        pulseIn(10)

        // Do Not Disturb pauses the pulses; its end resumes them through the registered receiver.
        dnd(NotificationManager.INTERRUPTION_FILTER_NONE)
        // Sent through the application rather than send(), because DndChangeReceiver is registered
        // at runtime; the level 2 test checks that it is gone after destroy.
        app.sendBroadcast(Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
        idle()
        // While all interruptions are blocked no pulse is armed at all, and the later pulseIn(10)
        // shows the chain restarts a full interval out.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        dnd(NotificationManager.INTERRUPTION_FILTER_ALL)
        app.sendBroadcast(Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
        idle()
        pulseIn(10)
    }

    @Test
    fun maxKeepsAStandingAlarmClockAndStoppingCancelsIt() {
        // Level 2 keeps an RTC alarm clock carrying AlarmClockInfo instead of level 1's elapsed
        // pulse.
        returningUser(2)
        val controller = Robolectric.buildService(DozeOffService::class.java).create().startCommand(0, 1)
        val clock = pulseIn(10)
        assertEquals(AlarmManager.RTC_WAKEUP, clock.type)
        assertNotNull(clock.alarmClockInfo)
        // Destroying the service must cancel the alarm clock and unregister the DND receiver, so
        // nothing keeps waking or listening after a stop.
        controller.destroy()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is DndChangeReceiver })
    }

    @Test
    fun serviceStopsItselfWhenProtectionIsOff() {
        returningUser(0)
        val service = Robolectric.buildService(DozeOffService::class.java).create().startCommand(0, 1).get()
        // isStoppedBySelf records that the service called stopSelf itself, and no alarm may be
        // left behind.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun receiversAreDeclaredForTheirBroadcasts() {
        val declared = mapOf(
            Intent.ACTION_BOOT_COMPLETED to HeartbeatReceiver::class.java,
            Intent.ACTION_TIME_CHANGED to TimeChangeReceiver::class.java,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED to AlarmPermissionReceiver::class.java,
        )
        for ((action, receiver) in declared) {
            // The intent is pinned to this package, so each action must resolve to exactly one
            // receiver class declared by this app, compared by class name.
            val found = app.packageManager.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0)
            assertEquals(listOf(receiver.name), found.map { it.activityInfo.name })
        }
    }

    @Test
    fun receiversDoNothingWhileProtectionIsOff() {
        returningUser(0)
        send(HeartbeatReceiver(), Intent.ACTION_BOOT_COMPLETED)
        send(AlarmPermissionReceiver(), AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
        send(DndChangeReceiver(), NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)
        send(TimeChangeReceiver(), Intent.ACTION_TIME_CHANGED)
        // With protection off, none of the four receivers may start the service, arm an alarm or
        // stamp boot_handled_at.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0L, prefs().getLong("boot_handled_at", 0L))
    }

    @Test
    fun bootStartsTheServiceAndRecordsTheBoot() {
        returningUser(1)
        // A stale restart_miss_at of 5 must be reset to 0 by a handled boot, while boot_handled_at
        // gets a positive timestamp; the -1 default shows the key was written, not removed.
        prefs().edit().putLong("restart_miss_at", 5L).commit()
        send(HeartbeatReceiver(), Intent.ACTION_BOOT_COMPLETED)
        assertEquals(DozeOffService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(prefs().getLong("boot_handled_at", 0L) > 0L)
        assertEquals(0L, prefs().getLong("restart_miss_at", -1L))
    }

    @Test
    fun alarmPermissionRestartsTheServiceOrReArmsTheChain() {
        returningUser(2)
        // When the service is not listed as running, a permission change starts it and arms no
        // alarm itself.
        send(AlarmPermissionReceiver(), AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
        assertEquals(DozeOffService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Listing the service as running in the ActivityManager shadow switches the receiver to
        // re-arming the pulse directly, without a service start.
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, DozeOffService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        send(AlarmPermissionReceiver(), AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
        assertNull(shadowOf(app).nextStartedService)
        pulseIn(10)
    }

    @Test
    fun timeChangeReArmsMaxAndReplacesBalancedsShortLead() {
        returningUser(2)
        // At level 2 a time change places the alarm clock again, with its AlarmClockInfo.
        send(TimeChangeReceiver(), Intent.ACTION_TIME_CHANGED)
        assertNotNull(pulseIn(10).alarmClockInfo)

        prefs().edit().putInt("protection_level", 1).commit()
        // At level 1 with every alarm cleared, a time change arms nothing.
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        send(TimeChangeReceiver(), Intent.ACTION_TIME_CHANGED)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // A short-lead alarm clock is placed and then cancelled; the next time change must place
        // exactly one again, SHORT_LEAD_MS after wall-clock now, within 30 seconds.
        HeartbeatReceiver.placeShortLeadAlarmClock(app)
        app.getSystemService(AlarmManager::class.java).cancel(alarms.scheduledAlarms[0].operation)
        send(TimeChangeReceiver(), Intent.ACTION_TIME_CHANGED)
        val lead = alarms.scheduledAlarms.single()
        assertEquals(HeartbeatReceiver.SHORT_LEAD_MS.toDouble(), (lead.triggerAtTime - System.currentTimeMillis()).toDouble(), 30_000.0)
    }

    @Test
    fun settingsShowAndStoreThePulseInterval() {
        returningUser(1)
        prefs().edit().putInt("pulse_interval_minutes", 5).commit()
        // setup() runs create, start and resume, so the radio must already show the stored
        // 5-minute interval.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(settings.findViewById<RadioButton>(R.id.radio5min).isChecked)
        // Choosing 15 both stores the interval and re-arms the pulse 15 minutes out while
        // protection is on.
        settings.findViewById<RadioButton>(R.id.radio15min).performClick()
        assertEquals(15, prefs().getInt("pulse_interval_minutes", 0))
        pulseIn(15)

        // With protection_enabled false and the pending pulse cancelled, a new choice is still
        // stored but must not arm an alarm.
        prefs().edit().putBoolean("protection_enabled", false).commit()
        app.getSystemService(AlarmManager::class.java).cancel(alarms.scheduledAlarms[0].operation)
        settings.findViewById<RadioButton>(R.id.radio10min).performClick()
        assertEquals(10, prefs().getInt("pulse_interval_minutes", 0))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
