/*
 * What the tests share: the app's preferences, a fresh start of the process-wide caches, and the
 * dialog and started intents that Robolectric records.
 */
package com.dalmevex.dozeoff

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.DeviceProfile
import app.system.SystemHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs(): SharedPreferences = app.getSharedPreferences("dozeoff_prefs", 0)

/** The caches SystemHelper keeps for the life of a process. */
fun resetProcess() {
    DeviceProfile.current = null
    SystemHelper.onboardingComplete = null
    SystemHelper.bootChecked = false
}

/** A returning user: intro and onboarding done, protection at the given level. */
fun returningUser(level: Int) {
    prefs().edit().putBoolean("intro_shown", true).putBoolean("onboarding_complete", true)
        .putInt("protection_level", level).putBoolean("protection_enabled", level != 0).commit()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.clickPositive() {
    getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}

/** Sets the interruption filter, as the user does by turning Do Not Disturb on or off. */
fun dnd(filter: Int) {
    val notifications = app.getSystemService(android.app.NotificationManager::class.java)
    shadowOf(notifications).setNotificationPolicyAccessGranted(true)
    notifications.setInterruptionFilter(filter)
}

fun nextStartedActivity(): Intent? = shadowOf(app).nextStartedActivity
