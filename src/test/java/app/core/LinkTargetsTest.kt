/*
 * Robolectric tests of SystemHelper.buildIntent, openFirstAvailable and openNotificationSettings
 * for each ActivityAction kind, plus value equality of the target classes and Notice. Targets
 * resolve against the shadow package manager. Most cases first check that an unregistered target
 * builds null, then register an activity or intent filter and check the built intent. A
 * LateHelpActivity instance is the context that builds and launches intents, and each launch is
 * read back with nextStartedActivity.
 */
package app.core

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.provider.Settings
import app.system.SystemHelper
import com.dalmevex.dozeoff.LateHelpActivity
import com.dalmevex.dozeoff.app
import com.dalmevex.dozeoff.nextStartedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkTargetsTest {

    /**
     * Built lazily, so the activity is created on first use; setup() drives it through creation to
     * the resumed state.
     */
    private val activity by lazy { Robolectric.buildActivity(LateHelpActivity::class.java).setup().get() }

    /**
     * Registers an exported activity. When an action is given, it also adds a filter with the
     * DEFAULT category, which implicit intent resolution requires. It returns the info so a test
     * can later add a permission.
     */
    private fun addActivity(component: ComponentName, action: String? = null): ActivityInfo {
        val info = shadowOf(app.packageManager).addActivityIfNotPresent(component)
        info.exported = true
        if (action != null) {
            shadowOf(app.packageManager).addIntentFilterForActivity(
                component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) },
            )
        }
        return info
    }

    @Test
    fun eachTargetKindBuildsItsIntent() {
        val screen = ScreenTarget("com.miui.powerkeeper", "com.miui.powerkeeper.Hidden",
            mapOf("package_name" to "{package}", "package_label" to "{label}", "mode" to "x"))
        // Null while the component is not registered.
        assertNull(SystemHelper.buildIntent(activity, screen))
        val info = addActivity(ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.Hidden"))
        // Placeholders become real values: {package} becomes the app's package name and {label}
        // becomes DozeOff. The mode extra passes through unchanged.
        val built = SystemHelper.buildIntent(activity, screen)!!
        assertEquals(ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.Hidden"), built.component)
        assertEquals(app.packageName, built.getStringExtra("package_name"))
        assertEquals("DozeOff", built.getStringExtra("package_label"))
        assertEquals("x", built.getStringExtra("mode"))
        // A component guarded by a permission counts as not openable, so the same target builds
        // null again.
        info.permission = "com.miui.permission.X"
        assertNull(SystemHelper.buildIntent(activity, screen))

        // The arguments are the action, the package, the string extras, the int extras and a mask
        // of 0. No activity handles the action yet, so the target builds null.
        val named = NamedIntent("com.example.OPEN", "com.example", mapOf("pkg" to "{package}"), mapOf("type" to 3), 0)
        assertNull(SystemHelper.buildIntent(activity, named))
        addActivity(ComponentName("com.example", "com.example.Open"), "com.example.OPEN")
        val action = SystemHelper.buildIntent(activity, named)!!
        // The target's package is set on the intent, and the {package} placeholder is filled here
        // too.
        assertEquals("com.example", action.`package`)
        assertEquals(app.packageName, action.getStringExtra("pkg"))
        assertEquals(3, action.getIntExtra("type", 0))

        // AppTarget resolves through a MAIN and LAUNCHER activity of com.transsion.phonemaster, so
        // it builds null until one is registered.
        assertNull(SystemHelper.buildIntent(activity, AppTarget()))
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.transsion.phonemaster", "com.transsion.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("com.transsion.phonemaster", "com.transsion.Main"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        assertEquals("com.transsion.phonemaster", SystemHelper.buildIntent(activity, AppTarget())!!.component!!.packageName)

        // Each of the five ProgressState values maps to one platform settings action. They build
        // without any registered activity, unlike the targets above.
        val settings = mapOf(
            ProgressState.EXACT_ALARM to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            ProgressState.APP_DETAILS to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            ProgressState.BATTERY_OPTIMIZATION to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            ProgressState.APP_NOTIFICATIONS to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            ProgressState.SETTINGS to Settings.ACTION_SETTINGS,
        )
        for ((target, expected) in settings) assertEquals(expected, SystemHelper.buildIntent(activity, target)!!.action)
        // APP_NOTIFICATIONS also carries the app's package in EXTRA_APP_PACKAGE.
        assertEquals(app.packageName, SystemHelper.buildIntent(activity, ProgressState.APP_NOTIFICATIONS)!!.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun theFirstTargetThatOpensWins() {
        val unresolved = NamedIntent("com.example.NONE")
        // The unresolved NamedIntent is passed over, and the intent launched is the APP_DETAILS
        // one, the first in the list that opens.
        assertTrue(SystemHelper.openFirstAvailable(activity, listOf(unresolved, ProgressState.APP_DETAILS, ProgressState.SETTINGS)))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStartedActivity()!!.action)
        SystemHelper.openNotificationSettings(activity)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStartedActivity()!!.action)
        // From here the shadow application refuses to start intents that resolve to no activity.
        // SETTINGS, with nothing registered, then fails too, and openFirstAvailable reports false
        // instead of throwing.
        shadowOf(app).checkActivities(true)
        assertFalse(SystemHelper.openFirstAvailable(activity, listOf(unresolved, ProgressState.SETTINGS)))
        // An empty list opens nothing and gives false.
        assertFalse(SystemHelper.openFirstAvailable(activity, emptyList()))
    }

    @Test
    fun targetsCompareByValue() {
        // The arguments are the action, the package, string extras, int extras and a mask.
        // Equality and hashCode compare every field by value.
        val full = NamedIntent("a", "p", mapOf("k" to "v"), mapOf("i" to 1), 0)
        assertEquals(full, NamedIntent("a", "p", mapOf("k" to "v"), mapOf("i" to 1), 0))
        assertEquals(full.hashCode(), NamedIntent("a", "p", mapOf("k" to "v"), mapOf("i" to 1), 0).hashCode())
        assertNotEquals(full, NamedIntent("a", "p", mapOf("k" to "v"), mapOf("i" to 2), 0))
        // Bits 2, 4 and 8 replace the package and the two maps with their defaults.
        assertEquals(NamedIntent("a"), NamedIntent("a", "p", mapOf("k" to "v"), mapOf("i" to 1), 14))
        // With 8 alone, only the int-extra map falls back to its default, so the result equals the
        // three-argument form.
        assertEquals(NamedIntent("a", "p", mapOf("k" to "v")), NamedIntent("a", "p", mapOf("k" to "v"), mapOf("i" to 1), 8))
        // The default package is null.
        assertNull(NamedIntent("a").packageName)

        val screen = ScreenTarget("p", "c", mapOf("k" to "v"))
        assertEquals(screen, ScreenTarget("p", "c", mapOf("k" to "v")))
        assertEquals(screen.hashCode(), ScreenTarget("p", "c", mapOf("k" to "v")).hashCode())
        assertNotEquals(screen, ScreenTarget("p", "d", mapOf("k" to "v")))
        // Two AppTarget instances are equal, with equal hashes.
        assertEquals(AppTarget(), AppTarget())
        assertEquals(AppTarget().hashCode(), AppTarget().hashCode())
        assertNotEquals(ProgressState.SETTINGS, ProgressState.APP_DETAILS)

        val check = StepCheck(3)
        // The last argument is a flag mask. 0xA0 yields not dismissible, highlighted and a null
        // icon, even though a check is passed. 0x40 yields dismissible, not highlighted, with the
        // check as the icon.
        val notice = Notice("t", "s", "m", "b", emptyList(), check, 0xA0)
        assertFalse(notice.dismissible)
        assertTrue(notice.highlighted)
        assertNull(notice.icon)
        val kept = Notice("t", "s", "m", "b", emptyList(), check, 0x40)
        assertTrue(kept.dismissible)
        assertFalse(kept.highlighted)
        assertEquals(check, kept.icon)
    }
}
