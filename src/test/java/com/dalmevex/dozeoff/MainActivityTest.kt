/*
 * Drives MainActivity through Robolectric. It covers the first-run intro and the hand-off to
 * onboarding, the protection toggle and quick start, the stop and restart notices, the alarm and
 * battery warnings, and the buttons that open other screens. Each test resets the process, seeds
 * preferences or shadow system state, and opens the screen with the package's launch intent. It
 * then clicks views and checks started intents, stored preferences and visible text. Clicks go
 * through a helper that idles afterwards, so work the click posts has run before anything is
 * asserted.
 */
package com.dalmevex.dozeoff

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.core.PhoneBrand
import app.system.SystemHelper
import com.dalmevex.dozeoff.foss.R
import com.dalmevex.dozeoff.service.DozeOffService
import com.google.android.material.button.MaterialButtonToggleGroup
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
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        resetProcess()
        // Exact alarms are allowed by default, so only the alarm test, which revokes them, starts
        // with alarms blocked.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    private fun open(): MainActivity {
        // Using the real launch intent also checks that the manifest routes the launcher to
        // MainActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Counts only VISIBLE as shown; INVISIBLE and GONE both read as hidden.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Without idling, a dialog, started activity or preference write that the click posts
        // could still be pending.
        idle()
    }

    @Test
    fun firstRunShowsTheIntroThenHandsOffToOnboarding() {
        val main = open()
        val dialog = ShadowDialog.getLatestDialog()
        val pager = dialog.findViewById<ViewPager2>(R.id.introPager)
        val next = dialog.findViewById<Button>(R.id.btnIntroNext)
        // The intro has three pages. Each Next advances one page, and the last page relabels the
        // button "Get started".
        assertEquals(3, pager.adapter!!.itemCount)
        next.performClick()
        idle()
        assertEquals(1, pager.currentItem)
        assertEquals("Next", next.text.toString())
        next.performClick()
        idle()
        assertEquals("Get started", next.text.toString())
        next.performClick()
        idle()
        // The third click closes the dialog, stores intro_shown, leaves no pending task and starts
        // onboarding while MainActivity finishes.
        assertFalse(dialog.isShowing)
        assertTrue(prefs().getBoolean("intro_shown", false))
        assertNull(main.pendingTask)
        assertEquals(PermissionFlowActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun introSeenButOnboardingNotDoneGoesStraightToOnboarding() {
        // With the intro already seen, no dialog opens and the screen goes straight to onboarding.
        prefs().edit().putBoolean("intro_shown", true).commit()
        val main = open()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(PermissionFlowActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun toggleShowsTheStoredModeAndSwitchesProtection() {
        returningUser(1)
        val main = open()
        val toggle = main.findViewById<MaterialButtonToggleGroup>(R.id.toggleMode)
        // Stored level 1 checks the middle button and shows Balanced.
        assertEquals(R.id.btnOn, toggle.checkedButtonId)
        assertEquals("Protection: Balanced", main.text(R.id.textStatus))
        // Showing the stored mode applies nothing.
        assertNull(shadowOf(app).nextStartedService)

        main.click(R.id.btnMax)
        // Max stores level 2 with protection enabled and starts the service.
        assertEquals(2, prefs().getInt("protection_level", 0))
        assertTrue(prefs().getBoolean("protection_enabled", false))
        assertEquals(DozeOffService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        main.click(R.id.btnOff)
        // Off stores level 0 with protection disabled, stops the service and brings back the quick
        // start button.
        assertEquals(0, prefs().getInt("protection_level", -1))
        assertFalse(prefs().getBoolean("protection_enabled", true))
        assertEquals(DozeOffService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("Protection: Off", main.text(R.id.textStatus))
        assertTrue(main.shown(R.id.btnQuickStart))
    }

    @Test
    fun quickStartRaisesLevelZeroToMaxAndKeepsAChosenLevel() {
        returningUser(0)
        val main = open()
        main.click(R.id.btnQuickStart)
        // Quick start raises a stored level of 0 to Max, starts the service and hides itself.
        assertEquals(2, prefs().getInt("protection_level", 0))
        assertTrue(prefs().getBoolean("protection_enabled", false))
        assertEquals(DozeOffService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(main.shown(R.id.btnQuickStart))

        prefs().edit().putInt("protection_level", 1).putBoolean("protection_enabled", false).commit()
        main.click(R.id.btnQuickStart)
        // A chosen level of 1 is kept even while protection is disabled.
        assertEquals(1, prefs().getInt("protection_level", 0))
    }

    @Test
    fun stopAlertNoticeOpensTheFixAndIsDismissed() {
        returningUser(2)
        prefs().edit().putString("stop_alert_kind", "SWIPED").putLong("stop_alert_at", System.currentTimeMillis())
            .putString("stop_alert_steps", "battery,unused").commit()
        val main = open()
        assertTrue(main.shown(R.id.cardNotice))
        assertTrue(main.text(R.id.textNotice).startsWith("Your phone stopped DozeOff at "))
        assertEquals("See the fix", main.text(R.id.btnNoticeAction))

        main.click(R.id.btnNoticeAction)
        val fix = nextStartedActivity()!!
        assertEquals(PhoneSetupActivity::class.java.name, fix.component!!.className)
        assertEquals(arrayListOf("battery", "unused"), fix.getStringArrayListExtra("focus_steps"))

        main.click(R.id.btnNoticeDismiss)
        // Dismissing marks the stop alert dismissed, hides the card and clears focusIssue.
        assertTrue(prefs().getBoolean("stop_alert_dismissed", false))
        assertFalse(main.shown(R.id.cardNotice))
        assertNull(main.focusIssue)
        // Dismissing with no notice does nothing.
        main.click(R.id.btnNoticeDismiss)
        // The restart flag stays false because the second dismiss found no notice.
        assertFalse(prefs().getBoolean("restart_miss_dismissed", false))
    }

    @Test
    fun stopAlertWithoutStepsHasNoButton() {
        returningUser(2)
        // A stop alert with no stored steps still shows the card, but without an action button.
        prefs().edit().putString("stop_alert_kind", "KILLED").putLong("stop_alert_at", System.currentTimeMillis()).commit()
        val main = open()
        assertTrue(main.shown(R.id.cardNotice))
        assertFalse(main.shown(R.id.btnNoticeAction))
    }

    @Test
    fun restartMissNoticeIsDismissedUnderItsOwnFlag() {
        returningUser(2)
        // The miss at 2000 is later than the handled boot at 1000, so it is still pending.
        prefs().edit().putLong("restart_miss_at", 2_000L).putLong("boot_handled_at", 1_000L).commit()
        val main = open()
        assertEquals("Your phone restarted and DozeOff didn't start by itself.", main.text(R.id.textNotice))
        assertTrue(main.shown(R.id.btnNoticeAction))
        main.click(R.id.btnNoticeDismiss)
        // Only the restart flag is written; the stop alert flag stays false.
        assertTrue(prefs().getBoolean("restart_miss_dismissed", false))
        assertFalse(prefs().getBoolean("stop_alert_dismissed", false))
        assertFalse(main.shown(R.id.cardNotice))
    }

    @Test
    fun samsungSleepNoticeOpensSamsungsList() {
        ShadowBuild.setManufacturer("samsung")
        returningUser(2)
        val list = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.CheckableListActivity")
        // Registers the exported list activity with its action and default category, so the
        // notice's intent can resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(list).exported = true
        shadowOf(app.packageManager).addIntentFilterForActivity(
            list, IntentFilter("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            },
        )
        val main = open()
        // The notice stays hidden until battery optimisation is ignored and the app is in the
        // restricted standby bucket. refreshUi then re-reads that state.
        assertFalse(main.shown(R.id.cardNotice))
        shadowOf(main.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(main.getSystemService(android.app.usage.UsageStatsManager::class.java))
            .setCurrentAppStandbyBucket(android.app.usage.UsageStatsManager.STANDBY_BUCKET_RESTRICTED)
        main.refreshUi()
        assertEquals(PhoneBrand.SAMSUNG, SystemHelper.getDeviceProfile(main).brand)
        assertEquals("Open list", main.text(R.id.btnNoticeAction))
        main.click(R.id.btnNoticeAction)
        val opened = nextStartedActivity()!!
        assertEquals("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY", opened.action)
        // The list is opened through its action with activity_type 0.
        assertEquals(0, opened.getIntExtra("activity_type", -1))
    }

    @Test
    fun alarmWarningOffersTheFixOrExplainsThePause() {
        returningUser(2)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val main = open()
        // With exact alarms denied, the warning offers the fix. Its dialog opens the exact-alarm
        // request and leaves the screen waiting for the result.
        assertTrue(main.alarmsBlocked)
        assertEquals("Alarms are blocked", main.text(R.id.btnAlarmWarning))
        main.click(R.id.btnAlarmWarning)
        latestDialog().clickPositive()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStartedActivity()!!.action)
        assertTrue(main.awaitingExactAlarm)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Once alarms are allowed again, a priority-only Do Not Disturb filter switches the
        // warning to explaining the pause.
        dnd(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        main.refreshUi()
        assertEquals("Paused during Do Not Disturb", main.text(R.id.btnAlarmWarning))
        main.click(R.id.btnAlarmWarning)
        assertTrue(latestDialog().message().startsWith("DozeOff pauses while your phone is in Do Not Disturb"))
    }

    @Test
    fun batteryButtonAsksFirstThenExplains() {
        returningUser(2)
        val main = open()
        main.click(R.id.btnBattery)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedActivity()!!.action)
        // The first tap asks to ignore battery optimisations and marks the battery step done.
        assertTrue(prefs().getBoolean("battery_step_completed", false))

        main.click(R.id.btnBattery)
        // Later taps explain instead, and the dialog's positive button opens the app details
        // settings.
        assertTrue(latestDialog().message().startsWith("DozeOff has background access"))
        latestDialog().clickPositive()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedActivity()!!.action)

        shadowOf(app.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        main.click(R.id.btnBattery)
        // A background-restricted app gets a different explanation.
        assertTrue(latestDialog().message().startsWith("With this setting Android blocks DozeOff"))
    }

    @Test
    fun buttonsOpenTheirScreens() {
        returningUser(2)
        val main = open()
        val screens = mapOf(
            R.id.btnSetup to PhoneSetupActivity::class.java.name,
            R.id.btnHelp to LateHelpActivity::class.java.name,
            R.id.btnSettings to SettingsActivity::class.java.name,
        )
        // Each button must open its own screen; the support button opens a VIEW intent.
        for ((id, screen) in screens) {
            main.click(id)
            assertEquals(screen, nextStartedActivity()!!.component!!.className)
        }
        main.click(R.id.btnSupport)
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity()!!.action)
    }

    @Test
    fun startButtonAsksForNotificationsThenOpensBatterySettings() {
        returningUser(2)
        val main = open()
        main.click(R.id.btnStart)
        // The first tap asks for POST_NOTIFICATIONS. The grant is then fed back by hand with
        // result 0, PERMISSION_GRANTED, which leads on to the battery request.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains("android.permission.POST_NOTIFICATIONS"))
        shadowOf(main).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val request = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedActivity()!!.action)
        // Asked once: the next tap goes straight to the battery settings.
        main.click(R.id.btnStart)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedActivity()!!.action)
    }

    @Test
    fun setupProgressCountsTheSteps() {
        ShadowBuild.setManufacturer("HONOR")
        returningUser(2)
        // The launch step is stored as skipped. The done count is matched as a range of 0 to 4,
        // since the other steps' live checks vary, but exactly one skipped step out of five must
        // be reported.
        prefs().edit().putLong("setup_step_honor_app_launch", -1L).commit()
        val main = open()
        assertTrue(main.text(R.id.textSetupProgress).matches(Regex("Phone setup: [0-4] of 5 done, 1 skipped")))
    }
}
