/*
 * Tests how the app notices that it was stopped and what it tells the user. It covers a restart
 * after which the service did not run, exit records from the activity manager, and a force-stop
 * flag in the start history. Findings pass through shared preference keys such as last_alive_boot,
 * restart_miss_at, boot_handled_boot, stop_alert_kind, stop_alert_at and last_exit_seen. Opening
 * MainActivity runs the check on open, and the tests read those keys back. getStopAlertText and
 * getNotice turn the stored alert into text and a prioritized notice, and both keep quiet before
 * onboarding or while protection is off.
 */
package app.system

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.ApplicationStartInfo
import android.content.ComponentName
import android.provider.Settings
import app.core.PrefsManager
import app.core.StopReason
import com.dalmevex.dozeoff.MainActivity
import com.dalmevex.dozeoff.app
import com.dalmevex.dozeoff.prefs
import com.dalmevex.dozeoff.resetProcess
import com.dalmevex.dozeoff.returningUser
import com.dalmevex.dozeoff.service.DozeOffService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationStartInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StopTrackingTest {

    /**
     * A getter, so every access fetches the shadow of the current app's service after
     * resetProcess.
     */
    private val activityManager get() = shadowOf(app.getSystemService(ActivityManager::class.java))

    @Before
    fun setUp() = resetProcess()

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A phone that restarted (boot 42 after 41) and has been up for an hour. */
    private fun restarted() {
        Settings.Global.putInt(app.contentResolver, "boot_count", 42)
        prefs().edit().putInt("last_alive_boot", 41).commit()
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
    }

    private fun exit(reason: Int, description: String, importance: Int, at: Long) =
        activityManager.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(reason)
                .setDescription(description).setImportance(importance).setTimestamp(at).build(),
        )

    @Test
    fun aRestartWithoutTheServiceIsRecordedAsAMiss() {
        returningUser(2)
        restarted()
        val main = main()
        // Opening the screen stores a miss time and the missed boot 42, and moves last_alive_boot
        // up to 42.
        assertTrue(prefs().getLong("restart_miss_at", 0L) > 0L)
        assertEquals(42, prefs().getInt("restart_miss_boot", 0))
        assertEquals(42, prefs().getInt("last_alive_boot", 0))
        assertTrue(SystemHelper.hasPendingRestartMiss(main.prefsManager))
        assertEquals(StopReason.RESTART_MISS, main.focusIssue!!.stopReason)

        // The service started by itself for this boot: the miss is cleared.
        SystemHelper.onBootHandled(main)
        // Handling the boot zeroes the miss time and records boot 42 as handled, which clears the
        // pending miss.
        assertEquals(0L, prefs().getLong("restart_miss_at", -1L))
        assertEquals(42, prefs().getInt("boot_handled_boot", 0))
        assertFalse(SystemHelper.hasPendingRestartMiss(main.prefsManager))
    }

    @Test
    fun noMissWhenProtectionIsOffTheBootWasHandledOrTheServiceRuns() {
        // At protection level 0 a restart records no miss.
        returningUser(0)
        restarted()
        main()
        assertEquals(0L, prefs().getLong("restart_miss_at", 0L))

        resetProcess()
        returningUser(2)
        // The current boot is already marked handled, so no miss is recorded.
        prefs().edit().putInt("last_alive_boot", 41).putInt("boot_handled_boot", 42).commit()
        main()
        assertEquals(0L, prefs().getLong("restart_miss_at", 0L))

        resetProcess()
        // last_alive_boot is 42 during this first open. It is rewound to 41 only after the running
        // service is installed, so checkOnOpen runs with the service reported as running.
        prefs().edit().putInt("last_alive_boot", 42).putInt("boot_handled_boot", 0).commit()
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, DozeOffService::class.java)
        val main = main()
        shadowOf(main.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        prefs().edit().putInt("last_alive_boot", 41).commit()
        SystemHelper.checkOnOpen(main)
        assertEquals(0L, prefs().getLong("restart_miss_at", 0L))
    }

    @Test
    fun exitRecordsAfterTheLastSeenAreClassified() {
        returningUser(2)
        ShadowBuild.setManufacturer("OPPO")
        // With no records the first call returns false and stamps last_exit_seen with a positive
        // time, which becomes the cutoff for later calls.
        assertFalse(SystemHelper.checkExitReasons(app))
        val since = prefs().getLong("last_exit_seen", 0L)
        assertTrue(since > 0L)
        // This record is 10 before the cutoff and is ignored.
        exit(ApplicationExitInfo.REASON_OTHER, "stop com.example", 400, since - 10)
        exit(ApplicationExitInfo.REASON_OTHER, "installPackageLI", 100, since + 10)
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, "remove task", 400, since + 20)
        exit(ApplicationExitInfo.REASON_OTHER, "com.oplus.battery", 400, since + 30)
        // The newest record, at since + 30 and naming the brand's battery package, sets the alert
        // kind, time and steps. last_exit_seen moves up to it.
        assertTrue(SystemHelper.checkExitReasons(app))
        assertEquals("OPPO_MANAGER", prefs().getString("stop_alert_kind", ""))
        assertEquals(since + 30, prefs().getLong("stop_alert_at", 0L))
        assertEquals("oppo_background", prefs().getString("stop_alert_steps", ""))
        assertEquals(since + 30, prefs().getLong("last_exit_seen", 0L))
        assertFalse(prefs().getBoolean("stop_alert_dismissed", true))

        // Low memory is stored already dismissed; a background kill is not reported.
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, "", 100, since + 40)
        // A low-memory exit still returns true and replaces the kind, but it is stored as already
        // dismissed.
        assertTrue(SystemHelper.checkExitReasons(app))
        assertEquals("LOW_MEMORY", prefs().getString("stop_alert_kind", ""))
        assertTrue(prefs().getBoolean("stop_alert_dismissed", false))
        exit(ApplicationExitInfo.REASON_SIGNALED, "", 400, since + 50)
        // The call returns false, yet the cutoff still advances to since + 50, so this record is
        // not read again.
        assertFalse(SystemHelper.checkExitReasons(app))
        assertEquals(since + 50, prefs().getLong("last_exit_seen", 0L))
    }

    @Test
    fun aForceStopFoundAtStartIsRecordedOnce() {
        returningUser(2)
        val start: ApplicationStartInfo = ApplicationStartInfoBuilder.newBuilder().build()
        ReflectionHelpers.callInstanceMethod<Any>(
            start, "setForceStopped", ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true),
        )
        activityManager.addHistoricalProcessStartReason(start)
        val main = main()
        // Opening finds the force-stopped start record, stores this kind and shows a STOPPED focus
        // issue.
        assertEquals("FORCE_STOP_FOUND_ON_OPEN", prefs().getString("stop_alert_kind", ""))
        assertEquals(StopReason.STOPPED, main.focusIssue!!.stopReason)
        assertTrue(main.focusIssue!!.text.startsWith("DozeOff was force-stopped and stayed off"))
        // With the kind removed, a second check on open stores nothing, so one start record yields
        // one alert.
        prefs().edit().remove("stop_alert_kind").commit()
        SystemHelper.checkOnOpen(main)
        assertEquals("", prefs().getString("stop_alert_kind", ""))
    }

    @Test
    fun stopAlertTextTellsTheReasonTheDayAndTheBrandsLockHint() {
        returningUser(2)
        ShadowBuild.setManufacturer("Xiaomi")
        // A cleaner alert stamped now, on this brand, gets the cleaner wording and ends with the
        // brand's hint about locking the app in recent apps.
        prefs().edit().putString("stop_alert_kind", "XIAOMI_CLEANER").putLong("stop_alert_at", System.currentTimeMillis()).commit()
        val main = main()
        val text = SystemHelper.getStopAlertText(main)!!
        assertTrue(text.startsWith("Your phone's cleaner stopped DozeOff at "))
        assertTrue(text.endsWith("Locking DozeOff in your recent apps keeps the cleaner away from it. Open your recent apps, press and hold DozeOff's card, and tap the padlock."))

        resetProcess()
        ShadowBuild.setManufacturer("Google")
        // An alert from seven days ago carries its date as " on " with month and day, and the
        // swiped wording.
        val lastWeek = System.currentTimeMillis() - 7 * 86_400_000L
        prefs().edit().putString("stop_alert_kind", "SWIPED").putLong("stop_alert_at", lastWeek).commit()
        val dated = SystemHelper.getStopAlertText(main)!!
        assertTrue(dated.contains(" on " + android.text.format.DateFormat.format("MMM d", lastWeek)))
        assertTrue(dated.endsWith("when it was swiped away in your recent apps."))

        // An unknown kind gives no text, and so does a time of 0 even for a known kind.
        prefs().edit().putString("stop_alert_kind", "GONE").commit()
        assertNull(SystemHelper.getStopAlertText(main))
        prefs().edit().putLong("stop_alert_at", 0L).putString("stop_alert_kind", "KILLED").commit()
        assertNull(SystemHelper.getStopAlertText(main))
    }

    @Test
    fun noticeComesInPriorityOrderAndNotBeforeOnboardingOrWhileOff() {
        returningUser(2)
        // A force-stop alert and a restart miss are stored together. The alert comes first, and
        // the miss shows only once the alert is dismissed.
        prefs().edit().putString("stop_alert_kind", "FORCE_STOP").putLong("stop_alert_at", System.currentTimeMillis())
            .putLong("restart_miss_at", 10L).commit()
        val main = main()
        assertEquals(StopReason.STOPPED, SystemHelper.getNotice(main)!!.stopReason)
        prefs().edit().putBoolean("stop_alert_dismissed", true).commit()
        val miss = SystemHelper.getNotice(main)!!
        assertEquals(StopReason.RESTART_MISS, miss.stopReason)
        // No highlighted step on this phone: the battery step is offered while it is not checked.
        assertEquals(listOf("battery"), miss.steps)
        // Protection off, or onboarding not complete, suppresses every notice.
        prefs().edit().putInt("protection_level", 0).commit()
        assertNull(SystemHelper.getNotice(main))
        prefs().edit().putInt("protection_level", 2).putBoolean("onboarding_complete", false).commit()
        assertNull(SystemHelper.getNotice(main))
        assertEquals(0, PrefsManager(main).getProtectionLevel().minus(2))
    }
}
