/*
 * Drives the setup screens under Robolectric: the onboarding steps in PermissionFlowActivity, the
 * per-phone checklist in PhoneSetupActivity, and LateHelpActivity. Tests fake the device with
 * ShadowBuild's manufacturer and brand, and fake permission, app-op and battery answers through
 * shadows. They then compare visible texts, visibility, started intents and preferences. later()
 * moves the main looper's clock, so delayed work such as success pauses and battery polling runs
 * on demand. returnFromSettings replays leaving for a system screen and coming back, which is the
 * moment the screens are expected to show the user's new answer.
 */
package com.dalmevex.dozeoff

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.core.SetupSteps
import com.dalmevex.dozeoff.foss.R
import com.dalmevex.dozeoff.service.DozeOffService
import com.google.android.material.appbar.MaterialToolbar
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SetupScreensTest {

    @Before
    fun setUp() {
        resetProcess()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Reads a TextView's current text as a String, so assertions compare plain strings.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as not shown.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Clicks, then idles the main looper so work posted by the click, such as a re-render, has run
     * before the test reads the screen.
     */
    private fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Advances the main looper's clock by ms and runs whatever comes due; the tests use it to wait
     * out 500, 800 and 30,000 ms spans.
     */
    private fun later(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Leaves the screen for a settings screen and comes back. */
    private fun ActivityController<*>.returnFromSettings() {
        // Replays the lifecycle an activity goes through when another screen covers it and it
        // returns, then idles so work started on resume has run.
        pause().stop().restart().start().resume()
        idle()
    }

    /**
     * Grants POST_NOTIFICATIONS on the application shadow; the activity's permission callback is
     * still invoked by hand.
     */
    private fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Marks this package as exempt from battery optimizations in the activity's PowerManager
     * shadow.
     */
    private fun allowBattery(activity: android.app.Activity) =
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)

    // ─── Onboarding ───

    @Test
    fun onboardingWalksTheFixedStepsThenTurnsProtectionOn() {
        // Exact alarms start denied, so together with ungranted notifications and no battery
        // exemption the flow has three steps.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val controller = Robolectric.buildActivity(PermissionFlowActivity::class.java).setup()
        val flow = controller.get()
        val screen = flow.binding.root
        assertEquals("Step 1 of 3", screen.text(R.id.textStepIndicator))
        assertEquals("Notification Access", screen.text(R.id.textTitle))
        screen.click(R.id.btnAction)
        var request = shadowOf(flow).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // A denial keeps the step but offers Skip, since the system may stop prompting.
        flow.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        idle()
        assertEquals("Notification Access", screen.text(R.id.textTitle))
        assertTrue(screen.shown(R.id.btnSkip))
        screen.click(R.id.btnAction)
        request = shadowOf(flow).lastRequestedPermission
        // Granting in the shadow before the callback keeps the real permission state in agreement
        // with the result array.
        grantNotifications()
        flow.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idle()

        assertEquals("Step 2 of 3", screen.text(R.id.textStepIndicator))
        assertEquals("Alarms & Reminders", screen.text(R.id.textTitle))
        screen.click(R.id.btnAction)
        // The first trip returns still denied and the step stays with Skip shown; after allowing
        // exact alarms, a second trip shows the success text.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStartedActivity()!!.action)
        controller.returnFromSettings()
        assertTrue(screen.shown(R.id.btnSkip))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        screen.click(R.id.btnAction)
        controller.returnFromSettings()
        assertEquals("Permission granted!", screen.text(R.id.textSuccess))
        // Lets 800 ms pass so the flow moves past its success text to the next step.
        later(800)

        assertEquals("Battery Exemption", screen.text(R.id.textTitle))
        screen.click(R.id.btnAction)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedActivity()!!.action)
        controller.returnFromSettings()
        // Returning without the exemption shows the checking view; once the exemption is set, 500
        // ms of looper time is enough for the check to see it and store battery_step_completed.
        assertTrue(screen.shown(R.id.checkingContent))
        allowBattery(flow)
        later(500)
        assertEquals("Battery exemption granted!", screen.text(R.id.textSuccess))
        assertTrue(prefs().getBoolean("battery_step_completed", false))
        later(800)

        // Finishing sets level 2, enables protection, marks onboarding complete, starts
        // DozeOffService and opens MainActivity with NEW_TASK and CLEAR_TASK, so the flow's task
        // is replaced and the flow finishes.
        assertEquals(2, prefs().getInt("protection_level", 0))
        assertTrue(prefs().getBoolean("protection_enabled", false))
        assertTrue(prefs().getBoolean("onboarding_complete", false))
        assertEquals(DozeOffService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val main = nextStartedActivity()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        assertTrue(flow.isFinishing)
    }

    @Test
    fun batteryPollGivesUpAndSkippingRecordsTheSettingStillOff() {
        // With notifications granted and exact alarms allowed in setUp, the battery step is the
        // first one shown.
        grantNotifications()
        val controller = Robolectric.buildActivity(PermissionFlowActivity::class.java).setup()
        val screen = controller.get().binding.root
        assertEquals("Battery Exemption", screen.text(R.id.textTitle))
        screen.click(R.id.btnAction)
        controller.returnFromSettings()
        // 30 seconds without the exemption ends the poll and shows the failed view; Retry opens
        // the battery request again without consuming the started intent.
        later(30_000)
        assertTrue(screen.shown(R.id.failedContent))
        screen.click(R.id.btnRetry)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).peekNextStartedActivity().action)
        controller.returnFromSettings()
        later(30_000)
        // Skipping from the failed view still marks the battery step completed and ends
        // onboarding, though the exemption stays off.
        screen.click(R.id.btnSkipFailed)
        assertTrue(prefs().getBoolean("battery_step_completed", false))
        assertTrue(prefs().getBoolean("onboarding_complete", false))
    }

    @Test
    fun xiaomiBrandStepsReadTheirOutcomes() {
        // With notifications granted and the battery step already completed, only the two Xiaomi
        // steps remain.
        ShadowBuild.setManufacturer("Xiaomi")
        grantNotifications()
        prefs().edit().putBoolean("battery_step_completed", true).commit()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // The app op starts as MODE_IGNORED, so the autostart check first reads as not allowed.
        appOps.setMode(10008, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        val controller = Robolectric.buildActivity(PermissionFlowActivity::class.java).setup()
        val screen = controller.get().binding.root
        assertEquals("Step 1 of 2", screen.text(R.id.textStepIndicator))
        assertEquals("Autostart", screen.text(R.id.textTitle))
        assertEquals("Open App info", screen.text(R.id.btnAction))

        screen.click(R.id.btnAction)
        controller.returnFromSettings()
        // With the op still ignored the step stays, offering Try again and no Reopen; after the op
        // is allowed and the user returns, Done is shown.
        assertEquals("Try again", screen.text(R.id.btnAction))
        assertFalse(screen.shown(R.id.btnReopen))
        appOps.setMode(10008, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        screen.click(R.id.btnAction)
        controller.returnFromSettings()
        assertEquals("Done", screen.text(R.id.textSuccess))
        later(800)

        assertEquals("Battery: No restrictions", screen.text(R.id.textTitle))
        screen.click(R.id.btnAction)
        controller.returnFromSettings()
        assertEquals("I've done this", screen.text(R.id.btnAction))
        assertTrue(screen.shown(R.id.btnReopen))
        screen.click(R.id.btnAction)
        assertTrue(prefs().getLong("setup_step_xiaomi_battery", 0L) > 0L)
        assertEquals("Done", screen.text(R.id.textSuccess))
    }

    @Test
    fun aBrandStepOpenedBeforeARecreateIsCheckedAfterIt() {
        // The HONOR step is opened, then the activity is saved and destroyed; the rebuilt one,
        // restored from that Bundle, must still show the step waiting for confirmation.
        ShadowBuild.setManufacturer("HONOR")
        grantNotifications()
        prefs().edit().putBoolean("battery_step_completed", true).commit()
        val controller = Robolectric.buildActivity(PermissionFlowActivity::class.java).setup()
        controller.get().binding.root.click(R.id.btnAction)
        val saved = Bundle()
        controller.pause().stop().saveInstanceState(saved).destroy()
        val again = Robolectric.buildActivity(PermissionFlowActivity::class.java).setup(saved).get()
        assertEquals("App launch", again.binding.root.text(R.id.textTitle))
        assertEquals("I've done this", again.binding.root.text(R.id.btnAction))
    }

    // ─── Phone setup ───

    private fun phoneSetup(intent: Intent = Intent(app, PhoneSetupActivity::class.java)) =
        Robolectric.buildActivity(PhoneSetupActivity::class.java, intent).setup().get()

    /**
     * Picks the step row whose stepTitle matches; first() throws NoSuchElementException when no
     * row has that title, which fails the test.
     */
    private fun PhoneSetupActivity.row(title: String): View {
        val rows = findViewById<android.widget.LinearLayout>(R.id.stepContainer)
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.text(R.id.stepTitle) == title }
    }

    @Test
    fun phoneSetupDescribesThePhoneAndItsSteps() {
        // Heading, progress label, warning and notes follow the manufacturer and brand, and an
        // unfinished step shows its body.
        ShadowBuild.setManufacturer("HUAWEI")
        ShadowBuild.setBrand("HUAWEI")
        val setup = phoneSetup()
        assertEquals("Set up your Huawei phone", setup.findViewById<TextView>(R.id.textHeading).text.toString())
        assertEquals("Huawei", setup.findViewById<TextView>(R.id.textProgress).text.toString())
        assertTrue(setup.findViewById<TextView>(R.id.textWarning).text.startsWith("Your phone can still stop DozeOff"))
        assertTrue(setup.findViewById<TextView>(R.id.textNotes).text.startsWith("Most Huawei phones"))
        val launch = setup.row("App launch")
        assertEquals("Not done yet", launch.text(R.id.stepStatus))
        assertTrue(launch.shown(R.id.stepBody))

        resetProcess()
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setBrand("google")
        val pixel = phoneSetup()
        assertEquals("Set up your Pixel phone", pixel.findViewById<TextView>(R.id.textHeading).text.toString())
        assertEquals("Google", pixel.findViewById<TextView>(R.id.textProgress).text.toString())
        assertFalse(pixel.findViewById<View>(R.id.textWarning).visibility == View.VISIBLE)
        // A Google phone hides the warning and lists four step rows.
        assertEquals(4, pixel.findViewById<android.widget.LinearLayout>(R.id.stepContainer).childCount)

        // Notifications are off; the phone restarted without DozeOff; a stop named a step set before it.
        resetProcess()
        ShadowBuild.setManufacturer("Xiaomi")
        val now = System.currentTimeMillis()
        // The battery step's timestamp of 100 is earlier than stop_alert_at, which makes it set
        // before the stop; a restart miss at now with boot_handled_at 1 drives the Autostart row's
        // text.
        prefs().edit().putLong("restart_miss_at", now).putLong("boot_handled_at", 1L).putLong("setup_step_xiaomi_battery", 100L)
            .putLong("stop_alert_at", now).putString("stop_alert_steps", "xiaomi_battery").commit()
        val xiaomi = phoneSetup()
        assertEquals("Not done", xiaomi.row("Notifications").text(R.id.stepStatus))
        assertTrue(xiaomi.row("Autostart").text(R.id.stepStatus).startsWith("DozeOff didn't start after your phone restarted on "))
        assertEquals("Your phone stopped DozeOff after you set this. Check it again.", xiaomi.row("Battery: No restrictions").text(R.id.stepStatus))
    }

    @Test
    fun rowTapConfirmAndSkipGoThroughStepActions() {
        ShadowBuild.setManufacturer("HONOR")
        val setup = phoneSetup()
        // Tapping an open row collapses its body.
        setup.row("App launch").performClick()
        idle()
        assertFalse(setup.row("App launch").shown(R.id.stepBody))
        // Skip stores -1 under the step's key, shown as skipped; a later confirm replaces that
        // with done, hides Confirm and relabels the open button.
        setup.row("App launch").click(R.id.btnStepSkip)
        assertEquals(-1L, prefs().getLong("setup_step_honor_app_launch", 0L))
        assertEquals("Skipped (you couldn't find it)", setup.row("App launch").text(R.id.stepStatus))
        setup.row("App launch").click(R.id.btnStepConfirm)
        assertEquals("Done (you confirmed)", setup.row("App launch").text(R.id.stepStatus))
        assertFalse(setup.row("App launch").shown(R.id.btnStepConfirm))
        assertEquals("Open Settings", setup.row("App launch").text(R.id.btnStepOpen))
    }

    @Test
    fun openButtonsAskForNotificationsOrOpenALink() {
        val setup = phoneSetup()
        // Below Android 13 there is no permission to ask, so the row opens its link.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static final field, so it is set by reflection and restored in finally
        // whether or not the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            setup.row("Notifications").click(R.id.btnStepOpen)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStartedActivity()!!.action)
        // At the real level the same button asks for the permission instead; clearing started
        // activities before the answer lets the null check prove that the callback itself starts
        // nothing.
        setup.row("Notifications").click(R.id.btnStepOpen)
        val request = shadowOf(setup).lastRequestedPermission
        shadowOf(app).clearNextStartedActivities()
        grantNotifications()
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idle()
        // The setup screen re-renders after the answer and opens no battery settings.
        assertEquals("Checked", setup.row("Notifications").text(R.id.stepStatus))
        assertNull(nextStartedActivity())

        setup.row("Battery: Unrestricted").click(R.id.btnStepOpen)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStartedActivity()!!.action)
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the second tap reaches the row's fallback toast.
        shadowOf(app).checkActivities(true)
        setup.row("Battery: Unrestricted").click(R.id.btnStepOpen)
        assertEquals("Couldn't open that screen. Open your phone's Settings and follow the steps.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun proofRowsReportRestartsAndStops() {
        // A missed restart and a FORCE_STOP alert fill the proof rows: the first reports restarts
        // and the second reports stops.
        prefs().edit().putLong("restart_miss_at", System.currentTimeMillis()).putLong("boot_handled_at", 1L)
            .putString("stop_alert_kind", "FORCE_STOP").putLong("stop_alert_at", System.currentTimeMillis()).commit()
        val setup = phoneSetup()
        val proof = setup.findViewById<android.widget.LinearLayout>(R.id.provenContainer)
        assertTrue(proof.getChildAt(0).text(R.id.stepStatus).startsWith("Didn't start after the restart on "))
        assertTrue(proof.getChildAt(1).text(R.id.stepStatus).startsWith("DozeOff was force-stopped at "))

        // The phone has been up for an hour; DozeOff started a minute after the boot.
        later(3_600_000)
        // No miss and boot_handled_at one minute after lastRestartTime() read as seen working; a
        // dismissed alert is reported as "Last time".
        prefs().edit().putLong("restart_miss_at", 0L).putLong("boot_handled_at", setup.prefsManager.lastRestartTime() + 60_000)
            .putBoolean("stop_alert_dismissed", true).commit()
        setup.refreshUi()
        assertTrue(proof.getChildAt(0).text(R.id.stepStatus).startsWith("Seen working on "))
        assertTrue(proof.getChildAt(1).text(R.id.stepStatus).startsWith("Last time: "))

        // With every preference cleared, both rows fall back to their empty texts.
        prefs().edit().clear().commit()
        setup.refreshUi()
        assertTrue(proof.getChildAt(0).text(R.id.stepStatus).startsWith("Not seen yet."))
        assertEquals("No stops recorded.", proof.getChildAt(1).text(R.id.stepStatus))
    }

    @Test
    fun focusStepsOpenTheirRowAndHeaderButtonsLeadOn() {
        // The focus_steps extra lists step ids; "alarms" selects the Alarms & reminders row, which
        // is open on first render even though it is checked.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val intent = Intent(app, PhoneSetupActivity::class.java)
            .putStringArrayListExtra("focus_steps", arrayListOf("alarms"))
        val setup = phoneSetup(intent)
        // A checked step starts closed, but a focus step is forced open once.
        assertEquals("Checked", setup.row("Alarms & reminders").text(R.id.stepStatus))
        assertTrue(setup.row("Alarms & reminders").shown(R.id.stepBody))
        setup.refreshUi()
        assertFalse(setup.row("Alarms & reminders").shown(R.id.stepBody))

        // More help opens the URI from SetupSteps.getVendorHelpUri as a VIEW intent, and the
        // late-help button opens LateHelpActivity.
        setup.findViewById<View>(R.id.btnMoreHelp).performClick()
        val help = nextStartedActivity()!!
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals(SetupSteps.getVendorHelpUri(setup), help.data)
        setup.findViewById<View>(R.id.btnSetupLateHelp).performClick()
        assertEquals(LateHelpActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        // The toolbar's navigation icon is its ImageButton child, and clicking it finishes the
        // screen.
        val toolbar = setup.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        assertTrue(setup.isFinishing)
    }

    // ─── Late help ───

    @Test
    fun lateHelpOpensPhoneSetupOrCloses() {
        // Opening phone setup leaves the help screen open; only Close finishes it.
        val help = Robolectric.buildActivity(LateHelpActivity::class.java).setup().get()
        help.findViewById<View>(R.id.btnLatePhoneSetup).performClick()
        assertEquals(PhoneSetupActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertFalse(help.isFinishing)
        help.findViewById<View>(R.id.btnLateClose).performClick()
        assertTrue(help.isFinishing)
    }
}
