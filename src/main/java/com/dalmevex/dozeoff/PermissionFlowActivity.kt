/*
 * Walks the user through a sequence of setup screens, one at a time, then turns protection on and
 * moves to the main screen. onCreate builds the step list from up to three permission checks
 * (notifications, exact alarms, battery exemption) plus any unpassed dismissible SetupSteps
 * entries, each tagged with a numeric order. showCurrentStep skips steps that are already
 * satisfied and shows the next one. performStepAction sends the user to a system screen, and the
 * outcome is decided by onResume, by a 500 ms battery poll or by updateStepStatus. A confirmed
 * step goes through showResult, which advances after 800 ms; running past the last step calls
 * completeOnboarding.
 */
package com.dalmevex.dozeoff

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalmevex.dozeoff.foss.R
import com.dalmevex.dozeoff.service.DozeOffService
import com.dalmevex.dozeoff.service.ServiceStarter
import com.google.android.material.button.MaterialButton
import app.core.PrefsManager
import app.core.ProgressState
import app.core.SetupSteps
import databinding.PermissionStepBinding
import app.setup.PermissionClickListener
import app.setup.SetupState
import app.setup.Step
import app.setup.StepType
import app.system.SystemHelper

class PermissionFlowActivity : AppCompatActivity() {

    lateinit var binding: PermissionStepBinding
    /**
     * Main-thread handler shared by the battery poll and the delayed advance in showResult;
     * onDestroy clears every callback on it so none runs after the activity is gone.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Filled once in onCreate: fixed permission steps first, then brand steps, with ascending
     * order values.
     */
    val steps = mutableListOf<Step>()
    /**
     * Index into steps; a value equal to steps.size means every step is done, and showCurrentStep
     * then finishes onboarding.
     */
    var currentStep = DEFAULT_INDEX
    /**
     * Set just before leaving for a settings screen; onResume only checks the outcome while this
     * is true, so an ordinary resume leaves the step alone.
     */
    var awaitingReturn = false
    /**
     * True from showResult until the next step is shown; it blocks a second result and makes
     * onResume do nothing during the 800 ms delay.
     */
    var resultShowing = false
    /**
     * For a brand step, RETURNED means the outcome could not be read and the action button now
     * confirms it by hand; STILL_OFF means the check reported the setting as off.
     */
    var stepState = SetupState.INITIAL
    lateinit var prefsManager: PrefsManager
    var polling = false
    /**
     * Counts battery checks within one polling run; reset to 0 each time onResume starts polling.
     */
    var pollAttempts = 0

    /**
     * The callback re-runs showCurrentStep, which skips the notification step once it reads as
     * granted and otherwise shows the same step again with its skip button, since the system may
     * stop showing the prompt after repeated denials.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        showCurrentStep()
        if (!granted) binding.btnSkip.visibility = View.VISIBLE
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_permission_step, null, false)

        // Looks up a required child view; a missing one fails with its resource name
        @Suppress("UNCHECKED_CAST")
        fun <T : View> requireChild(id: Int): T =
            SystemHelper.findViewInChildren(view, id) as T?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val btnAction: MaterialButton = requireChild(R.id.btnAction)
        val btnReopen: TextView = requireChild(R.id.btnReopen)
        val btnRetry: MaterialButton = requireChild(R.id.btnRetry)
        val btnSkip: TextView = requireChild(R.id.btnSkip)
        val btnSkipFailed: TextView = requireChild(R.id.btnSkipFailed)
        val checkingContent: LinearLayout = requireChild(R.id.checkingContent)
        val failedContent: LinearLayout = requireChild(R.id.failedContent)
        val iconStep: ImageView = requireChild(R.id.iconStep)
        // Checked only for presence; these two views are not passed to the binding.
        requireChild<ProgressBar>(R.id.progressSpinner)
        val stepContent: LinearLayout = requireChild(R.id.stepContent)
        requireChild<TextView>(R.id.textChecking)
        val textDescription: TextView = requireChild(R.id.textDescription)
        val textStepIndicator: TextView = requireChild(R.id.textStepIndicator)
        val textSuccess: TextView = requireChild(R.id.textSuccess)
        val textTitle: TextView = requireChild(R.id.textTitle)
        // The layout root must be a FrameLayout, or this cast throws.
        val root = view as FrameLayout
        binding = PermissionStepBinding(root, btnAction, btnReopen, btnRetry, btnSkip, btnSkipFailed,
            checkingContent, failedContent, iconStep, stepContent, textDescription, textStepIndicator,
            textSuccess, textTitle)
        setContentView(root)

        prefsManager = PrefsManager(this)

        val fixedSteps = mutableListOf<Step>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            } else {
                val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                nm.areNotificationsEnabled()
            }
            // Added only when not yet granted; below TIRAMISU no notification step is added at
            // all.
            if (!granted) {
                fixedSteps.add(Step(StepType.NOTIFICATION, 0,
                    "Notification Access",
                    """DozeOff runs quietly in the background to protect your notifications. Android requires a small status notification to keep the service active.

This notification simply confirms DozeOff is working. No alerts, no sounds.

Note: On Android 14 or later, the notification can be swiped away and the app will continue to function normally.""",
                    "Allow Notifications",
                    R.drawable.ic_notification, null))
            }
        }

        // Before Android 12 exact alarms need no grant, so this step only appears from S onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasExactAlarmPermission()) {
            fixedSteps.add(Step(StepType.ALARM, 1,
                "Alarms & Reminders",
                "DozeOff works by scheduling silent alarms that keep your notifications arriving on time. Android needs your permission for that.\n\nTap the button below, turn on Alarms & reminders for DozeOff, then come back.",
                "Allow Alarms",
                R.drawable.ic_alarm, null))
        }

        val pm = getSystemService(POWER_SERVICE) as android.os.PowerManager
        // Also left out once a battery poll has stored battery_step_completed, even if the
        // exemption was later revoked.
        if (!pm.isIgnoringBatteryOptimizations(packageName) &&
            !prefsManager.prefs.getBoolean("battery_step_completed", false)) {
            fixedSteps.add(Step(StepType.BATTERY, 2,
                "Battery Exemption",
                """Android's battery optimizer can stop DozeOff from running in the background. To keep your notification protection active, DozeOff needs to be exempt from battery optimization.

Tap the button below, then select "Allow" when prompted.""",
                "Allow Background Running",
                R.drawable.ic_shield, null))
        }

        // If building the list throws, setup continues with the fixed steps only.
        val setupSteps = try {
            SetupSteps.buildSteps(this).filter { it.dismissible }
        } catch (_: Exception) {
            emptyList()
        }
        // Brand steps keep their position in the list as order, after the three fixed steps
        val brandSteps = setupSteps.mapIndexedNotNull { i, s ->
            if (SetupSteps.isPassed(SetupSteps.getStepStatus(this, s))) return@mapIndexedNotNull null
            // The first link that resolves only picks the button label; a generic "Open" and no
            // link at all both fall back to "Open settings".
            val link = s.links.firstOrNull { SystemHelper.buildIntent(this, it) != null }
            val label = when (link) {
                null -> null
                ProgressState.APP_DETAILS -> "Open App info"
                ProgressState.SETTINGS -> "Open Settings"
                else -> "Open"
            }
            // Passed entries still use up an index, so orders can have gaps: unpassed entries 0
            // and 2 become orders 3 and 5.
            Step(StepType.BRAND, i + 3, s.subtitle, "${s.summary}\n\n${s.body}",
                if (label == null || label == "Open") "Open settings" else label,
                R.drawable.ic_settings, s)
        }

        steps.addAll(fixedSteps)
        steps.addAll(brandSteps)

        // The saved order is mapped back to an index because the rebuilt list may have lost steps.
        // Example: saved order 2 (battery) with steps now [ALARM 1, BRAND 3] gives index 1, the
        // first step at or after it; MAX_VALUE or no match lands on steps.size.
        if (savedInstanceState != null && savedInstanceState.containsKey("currentStepOrder")) {
            val savedOrder = savedInstanceState.getInt("currentStepOrder")
            currentStep = if (savedOrder != Int.MAX_VALUE) {
                val idx = steps.indexOfFirst { it.order >= savedOrder }
                if (idx == -1) steps.size else idx
            } else {
                steps.size
            }
        }

        // Nothing to ask, so onboarding finishes before any listener is set or the layout is
        // filled.
        if (steps.isEmpty()) {
            completeOnboarding()
            return
        }

        // Retry shows the checking state and repeats the main action; skipping a failed check
        // records the setting as still off before moving on.
        binding.btnAction.setOnClickListener(PermissionClickListener(this, 0))
        binding.btnSkip.setOnClickListener(PermissionClickListener(this, 1))
        binding.btnReopen.setOnClickListener(PermissionClickListener(this, 2))
        binding.btnRetry.setOnClickListener(PermissionClickListener(this, 3))
        binding.btnSkipFailed.setOnClickListener(PermissionClickListener(this, 4))

        showCurrentStep()

        // A brand screen had been opened before recreation, so its status is read here; onResume
        // would not, since awaitingReturn starts false again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("brandOpened", false)) {
            if (currentStep < steps.size && steps[currentStep].type == StepType.BRAND) {
                updateStepStatus()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onPause() {
        super.onPause()
        // Stops the poll while in the background; onResume restarts it from attempt 0 if
        // awaitingReturn is still set.
        polling = false
        handler.removeCallbacks(pollRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Ignores resumes during a result's delay, past the last step, or not caused by leaving
        // for a settings screen.
        if (resultShowing) return
        if (currentStep >= steps.size) return
        if (!awaitingReturn) return

        when (steps[currentStep].type) {
            // The notification result arrives through permissionLauncher's callback instead.
            StepType.NOTIFICATION -> Unit
            // The exemption may show up a little after the dialog closes, so it is polled;
            // awaitingReturn stays true so a later resume can poll again.
            StepType.BATTERY -> {
                binding.stepContent.visibility = View.GONE
                binding.checkingContent.visibility = View.VISIBLE
                binding.failedContent.visibility = View.GONE
                if (!polling) {
                    polling = true
                    pollAttempts = 0
                    pollRunnable.run()
                }
            }
            // Checked once; if still missing, the step stays on screen with its skip button shown.
            StepType.ALARM -> {
                awaitingReturn = false
                if (hasExactAlarmPermission()) {
                    showResult("Permission granted!")
                } else {
                    binding.btnSkip.visibility = View.VISIBLE
                }
            }
            StepType.BRAND -> {
                awaitingReturn = false
                updateStepStatus()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the step's order, not its index; MAX_VALUE marks that every step was passed.
        outState.putInt("currentStepOrder", if (currentStep < steps.size) steps[currentStep].order else Int.MAX_VALUE)
        // True for a brand step the user has already left for, or that already has a result state,
        // so onCreate can check it again.
        outState.putBoolean("brandOpened", currentStep < steps.size && steps[currentStep].type == StepType.BRAND && (awaitingReturn || stepState != SetupState.INITIAL))
    }

    fun completeOnboarding() {
        // Enables protection at level 2 and marks onboarding finished before the service starts.
        prefsManager.prefs.edit().putInt("protection_level", 2).apply()
        prefsManager.prefs.edit().putBoolean("protection_enabled", true).apply()
        prefsManager.prefs.edit().putBoolean("onboarding_complete", true).apply()

        val intent = Intent(this, DozeOffService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceStarter.startForegroundService(this, intent)
        } else {
            startService(intent)
        }

        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // Clearing the task removes this activity, so Back does not return to setup.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(mainIntent)
        finish()
    }

    /**
     * Before Android 12 there is nothing to grant, so this always reports true.
     */
    fun hasExactAlarmPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            am.canScheduleExactAlarms()
        } else {
            true
        }
    }

    fun showCurrentStep() {
        if (currentStep >= steps.size) { completeOnboarding(); return }
        val step = steps[currentStep]
        // Recurses past every step whose condition already holds, so one call can skip several
        // steps or finish onboarding; a brand step without a setupStep counts as passed.
        if (when (step.type) {
                StepType.NOTIFICATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED else (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
                StepType.ALARM -> hasExactAlarmPermission()
                StepType.BATTERY -> { val pm = getSystemService(POWER_SERVICE) as android.os.PowerManager; pm.isIgnoringBatteryOptimizations(packageName) || prefsManager.prefs.getBoolean("battery_step_completed", false) }
                StepType.BRAND -> step.setupStep?.let { SetupSteps.isPassed(SetupSteps.getStepStatus(this, it)) } ?: true
            }) { currentStep++; showCurrentStep(); return }
        // Numbering is by list position, so a skipped earlier step still counts toward the number.
        binding.textStepIndicator.text = "Step ${currentStep + 1} of ${steps.size}"
        binding.iconStep.setImageResource(step.iconRes)
        binding.iconStep.setColorFilter(getColor(R.color.primary))
        binding.textTitle.text = step.title
        binding.textDescription.text = step.description
        binding.btnAction.text = step.buttonText
        binding.btnAction.isEnabled = true
        binding.btnSkip.visibility = View.GONE
        binding.btnReopen.visibility = View.GONE
        binding.textSuccess.visibility = View.GONE
        // Resets all per-step state, including any running poll, so nothing carries over from the
        // previous step.
        awaitingReturn = false
        resultShowing = false
        stepState = SetupState.INITIAL
        polling = false
        handler.removeCallbacks(pollRunnable)
        showCheckingState()
    }

    fun advanceStep() { currentStep++; showCurrentStep() }

    fun performStepAction() {
        if (currentStep >= steps.size) return
        when (steps[currentStep].type) {
            StepType.NOTIFICATION -> {
                prefsManager.prefs.edit().putBoolean("notification_prompt_asked", true).apply()
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            StepType.ALARM -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    awaitingReturn = true
                    // If the settings screen can't be opened, the step is skipped rather than left
                    // stuck.
                    try { startActivity(Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))) } catch (_: Exception) { awaitingReturn = false; advanceStep() }
                } else advanceStep()
            }
            StepType.BATTERY -> {
                awaitingReturn = true
                // Same on launch failure, with the stored retry state cleared first.
                try { startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))) } catch (_: Exception) { awaitingReturn = false; prefsManager.clearRetryState(); advanceStep() }
            }
            StepType.BRAND -> {
                when (stepState) {
                    // The user has come back and confirms the change by hand; the time is saved
                    // under the step id before Done shows.
                    SetupState.RETURNED -> {
                        val step = steps[currentStep].setupStep ?: return
                        prefsManager.saveStepTime(step.title, System.currentTimeMillis())
                        showResult("Done")
                    }
                    else -> openStepSettings()
                }
            }
        }
    }

    fun updateStepStatus() {
        if (currentStep >= steps.size) return
        val s = steps[currentStep].setupStep ?: return
        // Three outcomes: true means done, false means still off, null means unknown, so the user
        // is asked to confirm. A step with no icon function also takes the null branch.
        when (s.icon?.invoke(this)) {
            true -> showResult("Done")
            false -> { stepState = SetupState.STILL_OFF; binding.btnAction.text = "Try again"; binding.btnReopen.visibility = View.GONE; binding.btnSkip.visibility = View.VISIBLE }
            null -> { stepState = SetupState.RETURNED; binding.btnAction.text = "I've done this"; binding.btnReopen.visibility = View.VISIBLE; binding.btnSkip.visibility = View.VISIBLE }
        }
    }

    fun openStepSettings() {
        if (currentStep >= steps.size) return
        val step = steps[currentStep].setupStep ?: return
        // On success the outcome is read when the user returns; otherwise a toast explains and the
        // current status is shown at once.
        val opened = SystemHelper.openFirstAvailable(this, step.links)
        if (opened) awaitingReturn = true
        else { Toast.makeText(this, "Couldn't open that screen. Open your phone's Settings and follow the steps.", Toast.LENGTH_LONG).show(); updateStepStatus() }
    }

    fun showCheckingState() {
        binding.stepContent.visibility = View.VISIBLE
        binding.checkingContent.visibility = View.GONE
        binding.failedContent.visibility = View.GONE
    }

    fun showResult(text: String) {
        // Runs once per step; the flag stays set until showCurrentStep clears it for the next
        // step.
        if (resultShowing) return
        resultShowing = true
        polling = false
        handler.removeCallbacks(pollRunnable)
        showCheckingState()
        binding.textSuccess.text = text
        binding.textSuccess.visibility = View.VISIBLE
        binding.btnAction.isEnabled = false
        binding.btnSkip.visibility = View.GONE
        binding.btnReopen.visibility = View.GONE
        // The 800 ms delay keeps the message visible; onDestroy removes this post if the activity
        // goes first.
        handler.postDelayed({ advanceStep() }, 800)
    }

    val pollRunnable: Runnable = Runnable {
        // Stops itself once the activity is ending, a result is showing or the current step is no
        // longer the battery step, so a stale post does nothing.
        if (!polling || isFinishing || isDestroyed || resultShowing || currentStep >= steps.size || steps[currentStep].type != StepType.BATTERY) { polling = false; return@Runnable }
        val pm = getSystemService(POWER_SERVICE) as android.os.PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            // Persisting the flag lets later launches leave out the battery step.
            prefsManager.prefs.edit().putBoolean("battery_step_completed", true).apply()
            showResult("Battery exemption granted!")
            return@Runnable
        }
        pollAttempts++
        if (pollAttempts >= 60) {
            polling = false
            binding.checkingContent.visibility = View.GONE
            binding.failedContent.visibility = View.VISIBLE
            binding.stepContent.visibility = View.GONE
            return@Runnable
        }
        // Posts itself again while the exemption is still missing.
        handler.postDelayed(pollRunnable, 500)
    }
}
