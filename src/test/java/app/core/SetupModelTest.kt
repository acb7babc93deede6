/*
 * Checks how the setup step list is built from the phone's manufacturer, brand, API level and
 * background restriction, and how each step's status is derived. A status comes from a live check
 * when the step has one, otherwise from timestamps in the shared preferences. Steps are found by
 * their title string, so the titles and step helpers depend on those exact titles. The last test
 * calls StepCheck directly by kind number and pairs each kind with the system state it reads,
 * moving that state between calls.
 */
package app.core

import android.Manifest
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import com.dalmevex.dozeoff.app
import com.dalmevex.dozeoff.prefs
import com.dalmevex.dozeoff.resetProcess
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SetupModelTest {

    @Before
    fun setUp() {
        resetProcess()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    private fun phone(manufacturer: String, brand: String = manufacturer) {
        // Calls resetProcess before changing the build fields, since the tests switch brand
        // several times within one method. Brand defaults to the manufacturer; the help page cases
        // pass a different brand.
        resetProcess()
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(brand)
    }

    /**
     * Builds a fresh list on each call, so settings, SDK level or restriction changed between
     * calls are picked up.
     */
    private fun titles() = SetupSteps.buildSteps(app).map { it.title }

    /**
     * first throws NoSuchElementException when no step has the title, so a step the current brand
     * or settings leave out fails the test.
     */
    private fun step(title: String) = SetupSteps.buildSteps(app).first { it.title == title }

    @Test
    fun stepsFollowTheBrandAndTheApiLevel() {
        // These four steps come first on every brand at the current SDK level; brand steps are
        // appended after them.
        val common = listOf("notifications", "alarms", "battery", "unused")
        phone("Xiaomi")
        assertEquals(common + listOf("xiaomi_autostart", "xiaomi_battery"), titles())
        phone("vivo")
        assertEquals(common + "vivo_autostart", titles())
        phone("motorola")
        // With the duraspeed global setting at "1", the duraspeed step is added even for a brand
        // that has no steps of its own, as the next case shows.
        Settings.Global.putString(app.contentResolver, "setting.duraspeed.enabled", "1")
        val dura = step("duraspeed")
        assertEquals("Background APP management", dura.subtitle)
        phone("Google")
        assertEquals(common + "duraspeed", titles())
        // Blanking the setting drops the duraspeed step again, leaving only the four common steps.
        Settings.Global.putString(app.contentResolver, "setting.duraspeed.enabled", "")
        phone("Google")
        assertEquals(common, titles())

        // SDK_INT is a static field read by the code under test, so it is swapped by reflection
        // and restored in finally. Without the restore, later assertions and tests would run at
        // API 30.
        val sdk = Build.VERSION.SDK_INT
        try {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
            // At API 30 only notifications and battery remain.
            assertEquals(listOf("notifications", "battery"), titles())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // A restricted app gets the shorter battery link list.
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setBackgroundRestricted(true)
        // The order matters: the app details link comes before the settings link.
        assertEquals(listOf(ProgressState.APP_DETAILS, ProgressState.SETTINGS), step("battery").links)
        assertTrue(step("battery").body.startsWith("Battery is set to Restricted"))
    }

    @Test
    fun stepStatusWeighsChecksAndStoredTimes() {
        phone("HONOR")
        val launch = step("honor_app_launch")
        // With no stored time for the step and no live check, the status is PENDING.
        assertEquals(VerifyResult.PENDING, SetupSteps.getStepStatus(app, launch))
        // A stored time of -1 marks the step as skipped.
        prefs().edit().putLong("setup_step_honor_app_launch", -1L).commit()
        assertEquals(VerifyResult.SKIPPED, SetupSteps.getStepStatus(app, launch))
        // A positive time means the user confirmed the step at time 100.
        prefs().edit().putLong("setup_step_honor_app_launch", 100L).commit()
        assertEquals(VerifyResult.CONFIRMED, SetupSteps.getStepStatus(app, launch))
        // A boot handled at 150, later than the confirmation at 100, raises the status to PROVEN.
        prefs().edit().putLong("boot_handled_at", 150L).commit()
        assertEquals(VerifyResult.PROVEN, SetupSteps.getStepStatus(app, launch))
        // A stop alert at 120 whose comma-separated step list names this step gives FAILED, even
        // though the handled boot at 150 is later.
        prefs().edit().putLong("stop_alert_at", 120L).putString("stop_alert_steps", "x,honor_app_launch").commit()
        assertEquals(VerifyResult.FAILED, SetupSteps.getStepStatus(app, launch))
        // A restart miss at 200, later than the confirmation at 100, counts as missed and also
        // gives FAILED.
        prefs().edit().remove("stop_alert_at").putLong("restart_miss_at", 200L).commit()
        assertTrue(SetupSteps.isRestartMissed(app, launch))
        assertEquals(VerifyResult.FAILED, SetupSteps.getStepStatus(app, launch))
        // Confirming again at 250, after the miss at 200, clears the miss: a miss counts only
        // while it is newer than the step's stored time.
        prefs().edit().putLong("setup_step_honor_app_launch", 250L).commit()
        assertFalse(SetupSteps.isRestartMissed(app, launch))
        // Only a highlighted step is proven by a boot; the others stay confirmed.
        prefs().edit().putLong("setup_step_honor_app_launch", 100L).putLong("restart_miss_at", 0L).commit()
        // Its stored time of 100 predates the handled boot at 150, yet it stays CONFIRMED.
        val plain = Notice("plain", "", "", "", emptyList(), null, 192)
        prefs().edit().putLong("setup_step_plain", 100L).commit()
        assertEquals(VerifyResult.CONFIRMED, SetupSteps.getStepStatus(app, plain))

        // A live check decides before any stored time.
        assertEquals(VerifyResult.CHECKED_OK, SetupSteps.getStepStatus(app, step("alarms")))
        assertEquals(VerifyResult.CHECKED_BAD, SetupSteps.getStepStatus(app, step("notifications")))
        // The three counts together cover five steps on this brand. None is skipped because the
        // launch step's time was set back from -1 to 100.
        val counts = SetupSteps.countStepStatuses(app)
        assertEquals(5, counts.passed + counts.skipped + counts.pending)
        assertEquals(0, counts.skipped)
    }

    @Test
    fun relevantStepsAndHelpPagesFollowTheBrand() {
        phone("OPPO")
        // The kill reason maps to the brand's background step only on the matching brand; a swipe
        // maps to no step.
        assertEquals(listOf("oppo_background"), SetupSteps.getRelevantSteps(app, KillReason.OPPO_MANAGER))
        assertEquals(emptyList<String>(), SetupSteps.getRelevantSteps(app, KillReason.SWIPED))
        phone("Xiaomi")
        assertEquals(emptyList<String>(), SetupSteps.getRelevantSteps(app, KillReason.OPPO_MANAGER))

        // Each key pairs manufacturer and brand, and each value is the expected page suffix. The
        // two entries that share a manufacturer expect different pages, so the brand can decide
        // the page. An empty suffix expects the site's bare address.
        val pages = mapOf(
            arrayOf("OnePlus", "OnePlus") to "oneplus", arrayOf("OPPO", "OPPO") to "oppo",
            arrayOf("HMD Global", "Nokia") to "nokia", arrayOf("HMD Global", "HMD") to "hmd-global",
            arrayOf("Wiko", "wiko") to "wiko", arrayOf("INFINIX MOBILITY", "Infinix") to "",
            arrayOf("Google", "google") to "google",
        )
        for ((strings, page) in pages) {
            phone(strings[0], strings[1])
            assertEquals(Uri.parse("https://dontkillmyapp.com/$page"), SetupSteps.getVendorHelpUri(app))
        }
        phone("INFINIX MOBILITY", "Infinix")
        // A phone with no vendor page gets the general-tips label; otherwise the label names the
        // page.
        assertEquals("Phone setup: general tips", SetupSteps.getHelpLink(app).label())
        phone("Google")
        assertEquals("Phone setup: google", SetupSteps.getHelpLink(app).label())
    }

    class PermissionProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns a one-column cursor with a row holding state only when the first selection
         * argument is this app's package; any other query gets an empty cursor.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("currentstate")).apply { if (a?.get(0) == app.packageName) addRow(arrayOf(state)) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            /**
             * Kept in the companion so the test can change what the provider answers after it is
             * registered.
             */
            var state = 0
        }
    }

    @Test
    fun eachCheckReadsItsSetting() {
        // Each kind number selects one system reading. A null result means the check could not
        // decide.
        fun check(kind: Int) = StepCheck(kind).invoke(app)
        // Setting "0" gives true; "1" gives null.
        Settings.Global.putString(app.contentResolver, "setting.duraspeed.enabled", "0")
        assertEquals(true, check(0))
        Settings.Global.putString(app.contentResolver, "setting.duraspeed.enabled", "1")
        assertNull(check(0))

        // Kind 1 stays false until the app is ignoring battery optimisations.
        assertEquals(false, check(1))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, check(1))

        // Kind 2 returns null until a provider is registered at that authority. After that, state
        // 1 gives false and state 0 gives true.
        assertNull(check(2))
        Robolectric.setupContentProvider(PermissionProvider::class.java, "com.vivo.permissionmanager.provider.permission")
        PermissionProvider.state = 1
        assertEquals(false, check(2))
        PermissionProvider.state = 0
        assertEquals(true, check(2))

        // Kind 3 follows the exact-alarm permission set in setUp.
        assertEquals(true, check(3))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, check(3))

        // Kind 4 follows the POST_NOTIFICATIONS grant.
        assertEquals(false, check(4))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, check(4))

        shadowOf(app.packageManager).setAutoRevokeWhitelisted(true)
        assertEquals(true, check(5))

        // Kind 6 reads an app-op mode for this uid and package: ignored gives false, errored gives
        // null.
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        appOps.setMode(10008, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(false, check(6))
        appOps.setMode(10008, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        assertNull(check(6))
    }
}
