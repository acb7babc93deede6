/*
 * Reports whether one setup step is already done on this device, picked by an integer kind given
 * at construction. Each call reads live system state through the passed Context and answers true,
 * false or null. Every risky read sits inside a catch, so a call never throws. The instance holds
 * only the kind, and SetupSteps casts the Any? result to Boolean?.
 */
package app.core

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.app.ActivityCompat

/** Checks one setup step on the device: true when it is done, false when not, null when it can't tell. */
class StepCheck(private val kind: Int) : Function1<Context, Any?> {

    /**
     * Kinds 0 to 5 are named in the companion object. Any other value, such as the 6 used by one
     * brand step, reaches the else branch.
     */
    override fun invoke(context: Context): Any? = when (kind) {
        DURASPEED_STEP -> {
            // "0" means DuraSpeed is off; an empty or missing value can't be judged.
            val duraSpeedEnabled: Boolean? = try {
                val value = Settings.Global.getString(context.contentResolver, "setting.duraspeed.enabled")
                if (value != null) {
                    when (value.trim()) {
                        "0" -> false
                        "" -> null
                        else -> true
                    }
                } else {
                    null
                }
            } catch (t: Throwable) {
                null
            }
            // Only an explicit off counts as done. An enabled or unreadable setting both give
            // null, so this kind never returns false.
            if (duraSpeedEnabled == false) true else null
        }

        // Done only when the app is exempt from battery optimization and, on Android 9 and later,
        // is not background-restricted. For example, an exempt but restricted app gives true &&
        // !true = false. A failed restriction lookup counts as not restricted.
        BATTERY_STEP -> (context.getSystemService(
                    Context.POWER_SERVICE
                ) as PowerManager).isIgnoringBatteryOptimizations(context.packageName) && !(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isBackgroundRestricted
                    } catch (t: Throwable) {
                        false
                    }
                } else {
                    false
                })

        LAUNCH_STEP -> try {
                // Asks a permission provider for the row matching this package name, reading only
                // the currentstate column.
                val cursor: Cursor? = context.contentResolver.query(
                    Uri.parse("content://com.vivo.permissionmanager.provider.permission/bg_start_up_apps"),
                    arrayOf("currentstate"),
                    "pkgname = ?",
                    arrayOf(context.packageName),
                    null
                )
                // use closes the cursor on every path, and a null cursor makes the whole result
                // null. State 0 maps to true and 1 to false, while an empty result or any other
                // state gives null.
                cursor?.use {
                    if (it.moveToFirst()) {
                        when (it.getInt(0)) {
                            0 -> true
                            1 -> false
                            else -> null
                        }
                    } else {
                        null
                    }
                }
            } catch (t: Throwable) {
                null
            }

        ALARMS_STEP -> {
            // Exact-alarm access only needs granting from Android 12, so older versions count as
            // done. An exception here reads as false, not null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) try {
                (context.getSystemService(
                            Context.ALARM_SERVICE
                        ) as AlarmManager).canScheduleExactAlarms() } catch (t: Throwable) { false
            } else {
                true
            }
        }

        // From Android 13 the runtime notification permission decides; before that, whether
        // notifications are enabled for the app.
        NOTIFICATION_STEP -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED else (context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager).areNotificationsEnabled()

        // Below Android 12, or on an exception, the answer is unknown.
        UNUSED_APP_STEP -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) try {
                context.packageManager.isAutoRevokeWhitelisted } catch (t: Throwable) { null
            } else {
                null
            }

        // Reads the app-ops mode of op 10008 through reflection; used by the Xiaomi autostart step.
        else -> try {
                val systemService = context.getSystemService(Context.APP_OPS_SERVICE)
                if (systemService != null) {
                    // checkOpNoThrow is looked up on the runtime class of the service and called
                    // with this process's uid and package. A missing method, a failed call or a
                    // non-Int result all land in the catch and give null.
                    val intValue = systemService.javaClass.getMethod(
                        "checkOpNoThrow", Integer.TYPE, Integer.TYPE, String::class.java
                    ).invoke(systemService, 10008, Process.myUid(), context.packageName) as Int

                    // Mode 0 (allowed) gives true and 1 (ignored) gives false. Any other mode is
                    // unknown.
                    if (intValue == 1) {
                        false
                    } else if (intValue == 0) {
                        true
                    } else {
                        null
                    }
                } else {
                    null
                }
            } catch (t: Throwable) {
                null
            }
        }

    companion object {
        /**
         * These kind codes match the literal numbers SetupSteps passes to StepCheck.
         */
        private const val DURASPEED_STEP = 0

        private const val BATTERY_STEP = 1

        private const val LAUNCH_STEP = 2

        private const val ALARMS_STEP = 3

        private const val NOTIFICATION_STEP = 4

        private const val UNUSED_APP_STEP = 5
    }
}
