/*
 * Maps one of the integer action ids below to a button behaviour on the main screen: opening the
 * setup, help or settings screens, switching protection on, acting on or dismissing the current
 * focus issue, explaining the alarm or paused state, opening a support page, or, for any id not
 * listed, steering the user toward a battery optimization exemption. The id is fixed at
 * construction, so one listener instance serves exactly one button. Confirmation dialogs hand
 * their positive button to MainDialogClickListener with a DIALOG_ id, and that class runs the
 * follow-up action once the user agrees. Most branches read or write the activity's shared
 * preferences and then ask it to refresh its UI.
 */
package app.setup

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Toast
import app.core.NamedIntent
import app.core.ProgressState
import app.core.StopReason
import app.system.SystemHelper
import com.dalmevex.dozeoff.LateHelpActivity
import com.dalmevex.dozeoff.MainActivity
import com.dalmevex.dozeoff.PhoneSetupActivity
import com.dalmevex.dozeoff.SettingsActivity
import java.util.ArrayList

/**
 * Click handler for the buttons on [MainActivity].  The action is
 * selected by the integer id passed into the constructor.
 *
 * Some actions launch an Activity, others change protection state,
 * a couple show a dialog.
 */
class ActionClickListener(
    val activity: MainActivity,
    val actionId: Int,
) : View.OnClickListener {
    /**
     * The clicked view is ignored. Behaviour depends only on actionId, and each branch reads live
     * state from the activity at click time, not from when the listener was created.
     */
    override fun onClick(v: View?) {
        when (actionId) {
            ACTION_START_FOCUS -> activity.dozeOffController.startDozeOff()
            ACTION_FULL_SETUP ->
                activity.startActivity(Intent(activity, PhoneSetupActivity::class.java))
            ACTION_QUICK_START -> {
                // A protection level of 0 is raised to 2 before
                // protection is switched on.
                if (activity.prefsManager.getProtectionLevel() == 0) {
                    // Only a stored level of exactly 0 is replaced, so a level the user already
                    // chose, such as 1 or 3, survives Quick Start.
                    activity.prefsManager.prefs.edit()
                        .putInt("protection_level", 2)
                        .apply()
                }
                // The enabled flag is written before startProtection, so anything reading prefs
                // during start-up already sees protection on. apply() writes to disk
                // asynchronously but updates the in-memory preferences at once.
                activity.prefsManager.prefs.edit()
                    .putBoolean("protection_enabled", true)
                    .apply()
                activity.startProtection()
                // Refreshing last lets the screen show both the stored level and the running
                // state.
                activity.refreshUi()
            }
            ACTION_RESUME ->
                activity.startActivity(Intent(activity, LateHelpActivity::class.java))
            ACTION_FINISH_FOCUS -> {
                // focusIssue is read once into a local so the null check and every later use see
                // the same value. With no current issue the click does nothing.
                val r = activity.focusIssue
                if (r != null) {
                    // The Samsung sleep notice opens Samsung's checkable list;
                    // every other case goes to the setup steps.
                    when (r.stopReason) {
                        StopReason.SAMSUNG_SLEEP -> {
                            // The vendor-specific checkable-list intent is the first entry in the
                            // candidate list handed to openFirstAvailable.
                            SystemHelper.openFirstAvailable(
                                activity,
                                listOf(
                                    NamedIntent(
                                        "com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY",
                                        "com.samsung.android.lool",
                                        emptyMap<String, String>(),
                                        mapOf(
                                            "activity_type" to 0,
                                        ),
                                        0,
                                    ),
                                    ProgressState.SETTINGS,
                                ),
                            )
                            // Returning here skips the generic checklist launch below, so the
                            // sleep notice never opens PhoneSetupActivity from this button.
                            return
                        }
                        else -> {}
                    }
                    // Generic path: open the setup checklist at the
                    // focus steps of this issue.
                    val intent = Intent(
                        activity,
                        PhoneSetupActivity::class.java,
                    ).putStringArrayListExtra(
                        "focus_steps",
                        ArrayList(r.steps),
                    )
                    // putStringArrayListExtra requires an ArrayList, so the issue's steps are
                    // copied into a new one whatever list type r.steps is.
                    activity.startActivity(intent)
                }
            }
            ACTION_DISMISS_FOCUS -> {
                // Dismissing when there is no current issue is a no-op and does not refresh the
                // UI.
                val r = activity.focusIssue
                if (r != null) {
                    // Remember which alert was dismissed.
                    val sharedPrefs = activity.getSharedPreferences(
                        "dozeoff_prefs",
                        Context.MODE_PRIVATE,
                    )
                    // Only these two stop reasons have a dismissal flag. Any other reason writes
                    // nothing, though the UI is still refreshed afterwards.
                    when (r.stopReason) {
                        StopReason.STOPPED -> sharedPrefs.edit()
                            .putBoolean("stop_alert_dismissed", true)
                            .apply()
                        StopReason.RESTART_MISS -> sharedPrefs.edit()
                            .putBoolean("restart_miss_dismissed", true)
                            .apply()
                        else -> {}
                    }
                    // Refresh so the dismissed alert disappears right away.
                    activity.refreshUi()
                }
            }
            ACTION_SETTINGS ->
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            ACTION_ALARM_WARNING -> {
                // The same warning button serves two cases, and alarmsBlocked decides which dialog
                // appears: the missing-permission dialog with a Fix action, or the informational
                // paused dialog.
                if (activity.alarmsBlocked) {
                    // Alarm permission is missing: offer a way to fix it.
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                        .setTitle("Alarms are blocked")
                        .setMessage(
                            "DozeOff needs permission to schedule " +
                                "alarms to keep your notifications on " +
                                "time, and Android isn't currently " +
                                "allowing it. Some phones reset this " +
                                "setting on their own.\n\n" +
                                "Tap Fix and turn on Alarms & " +
                                "reminders, then come back to DozeOff.",
                        )
                        .setPositiveButton("Fix", MainDialogClickListener(activity, DIALOG_ALARM_PERMISSION_INTENT))
                        .setNegativeButton("Not now", null)
                        .show()
                } else {
                    // Otherwise protection is paused; explain why.
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                        .setTitle("Protection Paused")
                        .setMessage(
                            "DozeOff pauses while your phone is in " +
                                "Do Not Disturb or Bedtime Mode, so it " +
                                "doesn't interfere with those settings.\n\n" +
                                "Whichever mode you've selected resumes " +
                                "automatically when they end.",
                        )
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
            // If no app can handle ACTION_VIEW, startActivity throws. The catch turns that into a
            // short toast instead of a crash.
            ACTION_SUPPORT ->
            try {
                val uri = Uri.parse("https://ko-fi.com/exampledev")
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (_: Exception) {
                Toast.makeText(
                    activity,
                    "No browser available to open the link",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            else -> {
                // A Restricted battery setting blocks background work,
                // so point the user at App Info instead of the system
                // battery request.
                val backgroundRestricted = if (Build.VERSION.SDK_INT >= 28) {
                    // isBackgroundRestricted exists only from API 28, which is why the version
                    // check is needed. Any error while querying it counts as not restricted, so
                    // the flow falls through to the later checks.
                    try {
                        (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                            .isBackgroundRestricted
                    } catch (e: Throwable) {
                        false
                    }
                } else {
                    false
                }
                if (backgroundRestricted) {
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                        .setTitle("Battery is set to Restricted")
                        .setMessage(
                            "With this setting Android blocks DozeOff " +
                                "from working in the background, so " +
                                "it can't keep your phone out of Doze. " +
                                "Open App Info, tap Battery, and choose " +
                                "Unrestricted.",
                        )
                        .setPositiveButton(
                            "Open App Info",
                            MainDialogClickListener(activity, DIALOG_BATTERY_RESTRICTED),
                        )
                        .setNegativeButton("Dismiss", null)
                        .show()
                    // Returning here means a restricted app never reaches the optimization check
                    // or the system exemption request below.
                    return
                }
                // After the battery step was completed, a package that is
                // still battery-optimized gets an explanation dialog
                // instead of another system request.
                val prefs = activity.prefsManager
                // battery_step_completed defaults to false, so until the step is recorded the
                // optimization check is skipped and the system request is shown directly.
                val batteryStepCompleted = prefs.prefs.getBoolean(
                    "battery_step_completed",
                    false,
                )
                if (batteryStepCompleted) {
                        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // If the package is already exempt from battery optimization, no dialog is
                        // shown and control falls through to the system request below.
                        if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                            com.google.android.material.dialog.MaterialAlertDialogBuilder(activity)
                                .setTitle("Battery Access is Limited")
                                .setMessage(
                                    "DozeOff has background access to your " +
                                        "phone, but it's set to \"Optimized\" " +
                                        "mode which may limit functionality in " +
                                        "some cases.\n\n" +
                                        "For best results, open the App Info " +
                                        "page below, find the battery settings, " +
                                        "and set DozeOff to \"Unrestricted.\"",
                                )
                                .setPositiveButton(
                                    "Open App Info",
                                    MainDialogClickListener(activity, DIALOG_BATTERY_GATE),
                                )
                                .setNegativeButton("Dismiss", null)
                                .show()
                            // Returning keeps the system request from opening on top of this
                            // explanation dialog.
                            return
                        }
                    }
                try {
                    val intent = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${activity.packageName}"),
                    )
                    // onBatteryRequested runs only if startActivity returns without throwing. A
                    // failed launch leaves the request unrecorded and shows the manual-settings
                    // toast instead.
                    activity.startActivity(intent)
                    activity.prefsManager.onBatteryRequested()
                } catch (e: Exception) {
                    Toast.makeText(
                        activity,
                        "Please open Settings > Apps > DozeOff > Battery and select Unrestricted",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /**
     * The action ids are declared out of numeric order, and only their distinctness matters. Any
     * value not matched in onClick, such as 9, falls through to the battery branch.
     */
    companion object {
        const val ACTION_FULL_SETUP = 1
        const val ACTION_QUICK_START = 2
        const val ACTION_RESUME = 3
        const val ACTION_SETTINGS = 6
        const val ACTION_DISMISS_FOCUS = 5
        const val ACTION_START_FOCUS = 0
        const val ACTION_ALARM_WARNING = 7
        const val ACTION_SUPPORT = 8
        const val ACTION_FINISH_FOCUS = 4

        // Ids telling MainDialogClickListener which action to run when
        // the user taps the positive button of one of these dialogs.
        internal const val DIALOG_ALARM_PERMISSION_INTENT = 0
        internal const val DIALOG_BATTERY_RESTRICTED = 1
        internal const val DIALOG_BATTERY_GATE = 2
    }
}
