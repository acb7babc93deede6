/*
 * Builds the device-specific list of setup steps and grades each one, combining a live check with
 * timestamps stored in the dozeoff_prefs shared preferences. buildSteps decides which steps exist
 * from the Android version and the detected vendor. getStepStatus turns one step into a
 * VerifyResult, with isRestartMissed feeding it, and countStepStatuses folds all statuses into
 * counts. getRelevantSteps and getVendorHelpUri also start from vendor detection. The object keeps
 * no mutable state: every call rebuilds the steps and rereads preferences, so results follow the
 * latest saved timestamps.
 */
package app.core

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Build
import app.report.StepCounts
import app.system.SystemHelper

object SetupSteps {
    @JvmStatic
    fun isRestartMissed(context: ContextWrapper, step: Notice): Boolean {
        // Only highlighted steps can miss a restart. A stored attempt of -1 is clamped to 0, so it
        // never beats a real miss time.
        if (!step.highlighted) return false
        val prefs = context.getSharedPreferences("dozeoff_prefs", 0)
        val lastAttempted = (prefs.getLong("setup_step_" + step.title, 0L)).coerceAtLeast(0L)
        val restartMissAt = prefs.getLong("restart_miss_at", 0L)
        // A miss counts when one was recorded, and it is newer than both the last handled boot and
        // the last attempt at this step. Example: attempt 100, boot handled 150, miss 200 gives
        // true; a fresh attempt at 250 makes it false.
        return restartMissAt != 0L && restartMissAt > prefs.getLong("boot_handled_at", 0L) && restartMissAt > lastAttempted
    }

    @JvmStatic
    fun getVendorHelpUri(context: Context): Uri {
        val info = SystemHelper.getDeviceProfile(context)
        // Maps the detected brand to the lowercase last path segment of a help page. Some brands
        // split further by the label field or by the raw Build brand and manufacturer strings. Any
        // unmatched case yields an empty segment.
        var brandSlug: String = when (info.brand) {
            PhoneBrand.XIAOMI -> "xiaomi"
            PhoneBrand.SAMSUNG -> "samsung"
            PhoneBrand.HUAWEI -> "huawei"
            PhoneBrand.OPPO -> when (info.label) {
                "OnePlus" -> "oneplus"
                "realme" -> "realme"
                else -> "oppo"
            }

            PhoneBrand.VIVO -> "vivo"
            PhoneBrand.MOTOROLA -> "motorola"
            PhoneBrand.PIXEL -> "google"
            PhoneBrand.SONY -> "sony"
            PhoneBrand.ASUS -> "asus"
            PhoneBrand.NOKIA -> {
                // The brand is trimmed and lowercased before the substring test, so a brand of "
                // Nokia " still picks the first segment.
                val brandLower = (Build.BRAND ?: "")
                    .lowercase().trim()
                if (brandLower.contains("nokia")) "nokia" else "hmd-global"
            }

            PhoneBrand.TRANSSION -> if (info.label == "Tecno") "tecno" else ""
            PhoneBrand.MEIZU -> "meizu"
            PhoneBrand.ULEFONE -> "ulefone"
            PhoneBrand.BLACKVIEW -> "blackview"
            PhoneBrand.OTHER -> {
                val manufacturerLower = (Build.MANUFACTURER ?: "")
                    .lowercase().trim()
                val brandLower = (Build.BRAND ?: "")
                    .lowercase().trim()
                // The first token found in either the manufacturer or the brand wins, in list
                // order. With no match the segment is empty.
                listOf("htc", "wiko", "unihertz")
                    .firstOrNull { token -> manufacturerLower.contains(token) || brandLower.contains(token) }
                    ?: ""
            }

            PhoneBrand.LENOVO -> "lenovo"
            else -> ""
        }
        val page = brandSlug
        return Uri.parse("https://dontkillmyapp.com/$page")
    }

    /**
     * The vendor page that getVendorHelpUri opens, titled "Phone setup: " and its page name.
     */
    @JvmStatic
    fun getHelpLink(context: Context): HelpLink {
        val uri = getVendorHelpUri(context)
        return HelpLink("Phone setup: " + (uri.lastPathSegment ?: "general tips"), uri)
    }

    /**
     * Three results count as done: a passing live check, a proven step and a confirmed one.
     * SKIPPED, PENDING, CHECKED_BAD and FAILED do not.
     */
    @JvmStatic
    fun isPassed(result: VerifyResult): Boolean = result == VerifyResult.CHECKED_OK || result == VerifyResult.PROVEN || result == VerifyResult.CONFIRMED

    @JvmStatic
    fun getStepStatus(context: ContextWrapper, step: Notice): VerifyResult {
        val prefs = context.getSharedPreferences("dozeoff_prefs", 0)
        // The raw value keeps -1 as a skip marker, while the clamped copy is used for time
        // comparisons.
        val attemptedRaw = prefs.getLong("setup_step_" + step.title, 0L)
        val lastAttempted = attemptedRaw.coerceAtLeast(0L)
        // A missed restart outranks everything, even a live check that would pass.
        if (isRestartMissed(context, step)) return VerifyResult.FAILED
        // The step's icon, when set, is run as the live check. A null icon or a null answer falls
        // through to the stored timestamps below.
        val verdict: Boolean? = step.icon?.invoke(context) as Boolean?
        if (verdict == true) return VerifyResult.CHECKED_OK
        if (verdict == false) return VerifyResult.CHECKED_BAD
        // A skip only counts when the live check could not decide. With no recorded attempt, the
        // step stays pending.
        if (attemptedRaw == -1L) return VerifyResult.SKIPPED
        if (lastAttempted <= 0L) return VerifyResult.PENDING
        val stopAlertSteps = prefs.getString("stop_alert_steps", "") ?: ""
        // stop_alert_steps holds step titles separated by commas. The step fails if an alert was
        // recorded after its last attempt and the list names it.
        val stopAlertSteps2 = stopAlertSteps.split(',')
        val stopAlertAt = prefs.getLong("stop_alert_at", 0L)
        if (stopAlertAt > lastAttempted && stopAlertSteps2.contains(step.title)) return VerifyResult.FAILED
        val bootHandledAt = prefs.getLong("boot_handled_at", 0L)
        val restartMissAt = prefs.getLong("restart_miss_at", 0L)
        // For a highlighted step, a handled boot at or after the last miss proves the step
        // survived a restart; with no miss recorded (0), any handled boot qualifies. Every other
        // step that gets this far is only confirmed.
        if (step.highlighted && bootHandledAt != 0L && bootHandledAt >= restartMissAt) return VerifyResult.PROVEN
        return VerifyResult.CONFIRMED
    }

    @JvmStatic
    fun getRelevantSteps(wrapper: ContextWrapper, kind: KillReason): ArrayList<String> {
        // Builds every step the device would show, so only ids that actually exist can be
        // returned.
        val allSteps = buildSteps(wrapper)
        val ids = ArrayList<String>(allSteps.size)
        for (step in allSteps) {
            ids.add(step.title)
        }
        val idsSet = ids.toSet()
        // Only OPPO_MANAGER maps to an id, the background-activity step. Every other kind gives
        // an empty list.
        val relevantIds: List<String> = when (kind) {
            KillReason.OPPO_MANAGER -> listOf("oppo_background")
            else -> emptyList()
        }

        val result = ArrayList<String>()
        for (id in relevantIds) {
            // The id is kept only on devices whose brand branch in buildSteps added that step.
            if (idsSet.contains(id)) {
                result.add(id)
            }
        }
        return result
    }

    /**
     * These progress lists are shared by several notices. fullSteps has three states, partialSteps
     * drops the first one, and singleStep keeps only the final one.
     */
    private val fullSteps = listOf(
        ProgressState.BATTERY_OPTIMIZATION, ProgressState.APP_DETAILS, ProgressState.SETTINGS)

    private val partialSteps = listOf(
        ProgressState.APP_DETAILS, ProgressState.SETTINGS)

    private val singleStep = listOf(
        ProgressState.SETTINGS)

    @JvmStatic
    fun buildSteps(wrapper: ContextWrapper): ArrayList<Notice> {
        // The vendor detection drives both the brand branch and the flag-gated last step.
        val vendorInfo = SystemHelper.getDeviceProfile(wrapper)
        val base = vendorInfo.brand

        val checkStop = ProgressState.APP_NOTIFICATIONS
        val checkRunning = ProgressState.APP_DETAILS
        val checkDone = ProgressState.SETTINGS
        // Steps are appended in display order: notifications, alarms, battery, unused-app, the
        // brand steps, then the gated last step.
        val steps = ArrayList<Notice>()

        steps.add(
            Notice(
                "notifications",
                "Notifications",
                "Android needs a small status notification to keep DozeOff running.",
                "Allow notifications for DozeOff.",
                listOf(
                    checkStop,
                    checkRunning,
                    checkDone
                ),
                StepCheck(4),
                96
            )
        )

        // This step is added only from Android 12, the same level at which StepCheck(3) starts
        // checking exact-alarm access.
        val alarmsStep = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) null else Notice(
            "alarms",
            "Alarms & reminders",
            "DozeOff works by scheduling silent alarms.",
            "Turn on Alarms & reminders for DozeOff.",
            listOf(
                ProgressState.EXACT_ALARM, checkRunning, checkDone
            ),
            StepCheck(3),
            96
        )
        if (alarmsStep != null) steps.add(alarmsStep)

        // Read once here to choose both the battery instructions and the progress list. A failure,
        // or a device below Android 9, counts as not restricted.
        val backgroundRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                (wrapper.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
            } catch (t: Throwable) {
                false
            }
        } else {
            false
        }
        val batteryExtra = if (backgroundRestricted) {
            "Battery is set to Restricted, so Android blocks DozeOff from working in the background. In App info, tap Battery (or App battery usage) and choose Unrestricted."
        } else {
            "Tap Allow when Android asks. If App info opens instead, tap Battery (or App battery usage) and choose Unrestricted."
        }
        // A restricted app gets partialSteps, which leaves out the first progress state that
        // fullSteps would show.
        steps.add(
            Notice(
                "battery",
                "Battery: Unrestricted",
                "Stops Android's battery optimizer from shutting DozeOff down.",
                batteryExtra,
                if (backgroundRestricted) partialSteps else fullSteps,
                StepCheck(1),
                96
            )
        )

        val unusedAppStep = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) null else {
            // Within this branch, SDK below 33 means Android 12 or 12L, where the setting has its
            // older name. Android 13 and later use the newer wording.
            val isAndroid12 = Build.VERSION.SDK_INT < 33
            Notice(
                "unused",
                if (isAndroid12) "Remove permissions and free up space: off" else "Pause app activity if unused: off",
                "Android pauses apps that haven't been opened for a few months, and a paused app loses its alarms.",
                if (isAndroid12) "In App info, turn off Remove permissions and free up space." else "In App info, turn off Pause app activity if unused. On some phones it says Manage app if unused.",
                partialSteps,
                StepCheck(5),
                96
            )
        }
        if (unusedAppStep != null) {
            steps.add(unusedAppStep)
        }

        when (base) {
            PhoneBrand.XIAOMI -> {

                // The list holds an action intent carrying a package placeholder and an explicit
                // activity target, followed by progress states. The declared list type means those
                // states are ActivityAction values too.
                val launchHandoffs = listOf<ActivityAction>(
                    NamedIntent(
                        "miui.intent.action.OP_AUTO_START",
                        "com.miui.securitycenter",
                        mapOf("extra_pkgname" to "{package}")
                    ), ScreenTarget(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity",
                        emptyMap()
                    ), checkRunning, checkDone)

                // This notice uses the constructor that takes two flags and a check. StepCheck(6)
                // falls to the app-ops probe in StepCheck's else branch.
                steps.add(
                    Notice(
                        "xiaomi_autostart",
                        "Autostart",
                        "Xiaomi phones don't let new apps start by themselves, so without this DozeOff can't come back after a restart.",
                        "Find DozeOff and turn on Autostart. If DozeOff's App info opens instead, tap Autostart (on some phones: App permissions, then Background autostart) and turn it on.",
                        launchHandoffs,
                        true,
                        true,
                        StepCheck(6)
                    )
                )

                // The fallback screen's label depends on the OS version code: 0 or 1 and 2 get
                // battery-saver wording, and anything else, for example 3, gets the Power wording.
                val powerLabel: String = when (vendorInfo.osVersion) {
                    0, 1 -> "Battery saver"
                    2 -> "Battery saver (on some phones: Battery)"
                    else -> "Power (on some phones: Battery)"
                }

                // The extras carry the {package} and {label} placeholders rather than real values.
                val batteryHandoffs = listOf<ActivityAction>(
                    ScreenTarget(
                        "com.miui.powerkeeper",
                        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                        mapOf(
                            "package_name" to "{package}",
                            "package_label" to "{label}"
                        )
                    ), checkRunning, checkDone)

                val batteryExtra2 = "Choose No restrictions. If DozeOff's App info opens instead, tap $powerLabel and choose No restrictions."
                // With a null check, this step's status comes only from stored timestamps.
                steps.add(
                    Notice(
                        "xiaomi_battery",
                        "Battery: No restrictions",
                        "Xiaomi has its own battery limit for each app, separate from Android's, and it limits background apps by default.",
                        batteryExtra2,
                        batteryHandoffs,
                        null,
                        192
                    )
                )
            }

            PhoneBrand.ASUS -> {

                val baseHandoffs = listOf<ActivityAction>(
                    ScreenTarget(
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.autostart.AutoStartActivity",
                        emptyMap()
                    ), checkDone)

                steps.add(
                    Notice(
                        "asus_autostart",
                        "Auto-start Manager",
                        "ASUS says denying auto-start can delay an app's notifications.",
                        "Allow DozeOff. If Settings opens instead, go to Battery > Auto-start Manager.",
                        baseHandoffs,
                        null,
                        128
                    )
                )
            }

            PhoneBrand.OPPO -> {

                // This step's id is the one getRelevantSteps can return.
                steps.add(
                    Notice(
                        "oppo_background",
                        "Background activity",
                        "On these phones the default, Smart mode, can stop DozeOff even with the battery step done.",
                        "In App info, tap Battery usage. If you see three choices, pick Allow background activity, not Smart mode. If you see switches instead, turn on Allow background activity, Allow foreground activity and Allow auto launch.",
                        partialSteps,
                        null,
                        192
                    )
                )
            }

            PhoneBrand.VIVO -> {

                // Two action intents, the first with the package as an extra and then a bare
                // action. StepCheck(2) reads the permission provider row for this package.
                val baseHandoffs = listOf<ActivityAction>(
                    NamedIntent(
                        "permission.intent.action.softPermissionDetail",
                        null,
                        mapOf("packagename" to "{package}")
                    ), NamedIntent("com.iqoo.secure.BGSTARTUPMANAGER"), checkDone)

                steps.add(
                    Notice(
                        "vivo_autostart",
                        "Autostart",
                        "vivo phones don't let new apps start by themselves, so without this DozeOff can't come back after a restart.",
                        "Turn on Autostart for DozeOff, and Associated startup if your phone shows it. If Settings opens instead, search for Autostart.",
                        baseHandoffs,
                        true,
                        true,
                        StepCheck(2)
                    )
                )
            }

            PhoneBrand.HUAWEI -> {

                // Instructions only: no screen handoff and no live check, just the final progress
                // state.
                steps.add(
                    Notice(
                        "huawei_app_launch",
                        "App launch",
                        "Huawei says an app that isn't allowed to run in the background can't schedule alarms.",
                        "Search Settings for App launch (on some phones: App launch management). Find DozeOff and turn off its switch. In the box that appears, turn on Auto-launch, Secondary launch and Run in background.",
                        singleStep,
                        null,
                        128
                    )
                )
            }

            PhoneBrand.HONOR -> {

                val baseHandoffs = listOf<ActivityAction>(
                    ScreenTarget(
                        "com.hihonor.systemmanager",
                        "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                        emptyMap()
                    ), checkDone)

                steps.add(
                    Notice(
                        "honor_app_launch",
                        "App launch",
                        "Left on automatic, Honor phones may not let DozeOff start again after a restart.",
                        "Find DozeOff and turn off its switch, then turn on every switch in the box that appears. If Settings opens instead, search for App launch.",
                        baseHandoffs,
                        null,
                        128
                    )
                )
            }

            PhoneBrand.TRANSSION -> {

                // Besides the explicit activity, this list holds an AppTarget built with no
                // arguments.
                val baseHandoffs = listOf<ActivityAction>(ScreenTarget(
                        "com.transsion.phonemaster",
                        "com.cyin.himgr.autostart.AutoStartActivity",
                        emptyMap()
                    ), AppTarget(), checkDone)

                steps.add(
                    Notice(
                        "transsion_autostart",
                        "Auto-start",
                        "These phones stop apps from starting by themselves unless you allow it.",
                        "Turn on DozeOff. If Phone Master opens instead, go to Toolbox > Auto-start management. On some Infinix phones it's under Settings > App management > Auto-start management.",
                        baseHandoffs,
                        null,
                        128
                    )
                )
            }

            PhoneBrand.MEIZU -> {

                val baseHandoffs = listOf<ActivityAction>(NamedIntent(
                        "com.meizu.safe.security.SHOW_APPSEC",
                        null,
                        mapOf("packageName" to "{package}")
                    ), checkDone)

                steps.add(
                    Notice(
                        "meizu_background",
                        "Run in background",
                        "Meizu's Security app decides which apps may run in the background.",
                        "Allow DozeOff to run in the background. If Settings opens instead, open the Security app and go to Run in background.",
                        baseHandoffs,
                        null,
                        192
                    )
                )
            }

            PhoneBrand.ZTE -> {

                steps.add(
                    Notice(
                        "zte_app_management",
                        "App Management",
                        "Left on AI Control, your phone decides which apps may work in the background.",
                        "Go to Battery > App Management, turn off AI Control, choose Manual Management, and set DozeOff's Background Work to Allow. On RedMagic: Apps AI-control > Allowed.",
                        singleStep,
                        null,
                        192
                    )
                )
            }

            else -> {}
        }

        // This last step exists only when the phone has DuraSpeed. Its title and
        // instructions switch by brand, and StepCheck(0) can report done but never not-done.
        if (vendorInfo.hasDuraSpeed) {
            steps.add(
                Notice(
                    "duraspeed",
                    if (base === PhoneBrand.MOTOROLA) "Background APP management" else "DuraSpeed",
                    "It slows or stops background apps to speed up the one on screen.",
                    if (base === PhoneBrand.MOTOROLA) "Go to System > Performance > Background APP management, and turn DozeOff on." else "Search Settings for DuraSpeed and turn it off, or allow DozeOff in it.",
                    singleStep,
                    StepCheck(0),
                    64
                )
            )
        }

        return steps
    }

    @JvmStatic
    fun countStepStatuses(context: ContextWrapper): StepCounts {
        // Statuses are computed against a freshly built list, so the counts follow the current
        // Android version and vendor.
        val steps = buildSteps(context)
        var passed = 0
        var skipped = 0
        var failed = 0
        for (step in steps) {
            val s = getStepStatus(context, step)
            when {
                // Passed covers the three done results and skipped covers only SKIPPED. Every
                // other result, including FAILED, CHECKED_BAD and PENDING, goes to the third
                // counter.
                isPassed(s) -> passed++
                s == VerifyResult.SKIPPED -> skipped++
                else -> failed++
            }
        }
        // The third counter is stored in the result's pending field.
        return StepCounts().also { result -> result.passed = passed; result.skipped = skipped; result.pending = failed }
    }
}
