/*
 * The main screen: the protection mode toggle (Off, On, Max), the current notice, the alarm
 * warning, the setup progress and the buttons to the other screens. On first run it shows the
 * intro and then hands off to the onboarding (PermissionFlowActivity). Every button goes through
 * one of the app.setup listeners.
 */
package com.dalmevex.dozeoff

import android.app.AlarmManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import app.core.DozeOffController
import app.core.FocusSession
import app.core.PrefsManager
import app.core.SetupSteps
import app.setup.ActionClickListener
import app.setup.IntroPager
import app.setup.MainActivityTask
import app.setup.MainToggleListener
import app.setup.PageAdapter
import app.setup.PagerNextClickListener
import app.setup.PagerSelectionListener
import app.system.SystemHelper
import com.dalmevex.dozeoff.foss.R
import com.dalmevex.dozeoff.receiver.HeartbeatReceiver
import com.dalmevex.dozeoff.service.DozeOffService
import com.dalmevex.dozeoff.service.ServiceStarter
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MainActivity : AppCompatActivity() {

    companion object {
        private val MODE_NAMES = arrayOf("Off", "Balanced", "Max")
    }

    lateinit var prefsManager: PrefsManager
    /** Asks for notifications, then opens the battery settings (the start button). */
    @JvmField val dozeOffController = DozeOffController(this) { false }
    /** The notice on screen, from SystemHelper.getNotice. */
    @JvmField var focusIssue: FocusSession? = null
    /** Android does not let DozeOff set exact alarms. */
    @JvmField var alarmsBlocked = false
    /** Set while refreshUi moves the toggle, so the move applies no mode. */
    @JvmField var busy = false
    /** The exact-alarm settings screen was opened from the alarm warning. */
    @JvmField var awaitingExactAlarm = false
    /** The intro's finishing task while the intro is open. */
    @JvmField var pendingTask: MainActivityTask? = null

    private lateinit var toggle: MaterialButtonToggleGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefsManager = PrefsManager(this)
        setContentView(R.layout.activity_main)
        toggle = findViewById(R.id.toggleMode)
        toggle.addOnButtonCheckedListener(MainToggleListener(this))
        val buttons = mapOf(
            R.id.btnStart to ActionClickListener.ACTION_START_FOCUS,
            R.id.btnSetup to ActionClickListener.ACTION_FULL_SETUP,
            R.id.btnQuickStart to ActionClickListener.ACTION_QUICK_START,
            R.id.btnHelp to ActionClickListener.ACTION_RESUME,
            R.id.btnNoticeAction to ActionClickListener.ACTION_FINISH_FOCUS,
            R.id.btnNoticeDismiss to ActionClickListener.ACTION_DISMISS_FOCUS,
            R.id.btnSettings to ActionClickListener.ACTION_SETTINGS,
            R.id.btnAlarmWarning to ActionClickListener.ACTION_ALARM_WARNING,
            R.id.btnSupport to ActionClickListener.ACTION_SUPPORT,
            R.id.btnBattery to 9,
        )
        for ((id, action) in buttons) findViewById<View>(id).setOnClickListener(ActionClickListener(this, action))

        if (!prefsManager.prefs.getBoolean("intro_shown", false)) {
            showIntro()
        } else if (!prefsManager.prefs.getBoolean("onboarding_complete", false)) {
            startOnboarding()
        }
    }

    override fun onResume() {
        super.onResume()
        if (awaitingExactAlarm) {
            awaitingExactAlarm = false
            if (prefsManager.prefs.getBoolean("protection_enabled", false)) startProtection()
        }
        SystemHelper.checkOnOpen(this)
        refreshUi()
    }

    private fun startOnboarding() {
        startActivity(Intent(this, PermissionFlowActivity::class.java))
        finish()
    }

    private fun showIntro() {
        val view = layoutInflater.inflate(R.layout.dialog_intro, null)
        val pager = view.findViewById<ViewPager2>(R.id.introPager)
        val next = view.findViewById<Button>(R.id.btnIntroNext)
        pager.adapter = PageAdapter()
        val dialog = MaterialAlertDialogBuilder(this).setView(view).setCancelable(false).create()
        val task = MainActivityTask(this, 0)
        pendingTask = task
        val labels = ArrayList(List(IntroPager.pages.size) { "Next" })
        labels[labels.lastIndex] = "Get started"
        pager.registerOnPageChangeCallback(PagerSelectionListener(labels, next, 0, labels.lastIndex))
        next.setOnClickListener(PagerNextClickListener(pager, task, dialog))
        dialog.setOnDismissListener {
            if (pendingTask == null && !prefsManager.prefs.getBoolean("onboarding_complete", false)) startOnboarding()
        }
        dialog.show()
    }

    /** Starts DozeOffService, which keeps the heartbeat going. */
    fun startProtection() {
        ServiceStarter.startForegroundService(this, Intent(this, DozeOffService::class.java))
    }

    /** Level 0 turns protection off; 1 (Balanced) and 2 (Max) store the level and start it. */
    fun applyMode(level: Int) {
        prefsManager.prefs.edit()
            .putInt("protection_level", level)
            .putBoolean("protection_enabled", level != 0)
            .apply()
        if (level == 0) stopService(Intent(this, DozeOffService::class.java)) else startProtection()
        refreshUi()
    }

    /** applyMode, then tells the user which mode is on. */
    fun applyModeAndNotify(level: Int) {
        applyMode(level)
        Toast.makeText(this, "${MODE_NAMES[level]} protection is on", Toast.LENGTH_SHORT).show()
    }

    /** Shows the stored mode, the notice, the alarm warning and the setup progress. */
    fun refreshUi() {
        val enabled = prefsManager.prefs.getBoolean("protection_enabled", false)
        val level = if (enabled) prefsManager.getProtectionLevel().coerceIn(0, 2) else 0
        busy = true
        toggle.check(arrayOf(R.id.btnOff, R.id.btnOn, R.id.btnMax)[level])
        busy = false
        findViewById<TextView>(R.id.textStatus).text = "Protection: ${MODE_NAMES[level]}"
        findViewById<View>(R.id.btnQuickStart).visibility = if (enabled) View.GONE else View.VISIBLE

        focusIssue = SystemHelper.getNotice(this)
        val issue = focusIssue
        findViewById<View>(R.id.cardNotice).visibility = if (issue != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.textNotice).text = issue?.text ?: ""
        findViewById<Button>(R.id.btnNoticeAction).apply {
            visibility = if (issue?.buttonText != null) View.VISIBLE else View.GONE
            text = issue?.buttonText ?: ""
        }

        alarmsBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
        val paused = HeartbeatReceiver.isDndActive(this)
        findViewById<Button>(R.id.btnAlarmWarning).apply {
            visibility = if (enabled && (alarmsBlocked || paused)) View.VISIBLE else View.GONE
            text = if (alarmsBlocked) "Alarms are blocked" else "Paused during Do Not Disturb"
        }

        val counts = SetupSteps.countStepStatuses(this)
        val total = counts.passed + counts.skipped + counts.pending
        findViewById<TextView>(R.id.textSetupProgress).text =
            "Phone setup: ${counts.passed} of $total done" +
                if (counts.skipped > 0) ", ${counts.skipped} skipped" else ""
    }
}
