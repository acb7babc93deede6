/*
 * Shows a setup checklist for the current phone: a header about the device, one row per setup step
 * with its status and action buttons, and proof rows about restarts and stops. onCreate binds the
 * views, restores the step ids the user toggled and reads the focus list from the intent.
 * onResume, every button or row tap (through postRefresh) and a lambda handed to DozeOffController
 * all call refreshUi. refreshUi throws away and rebuilds every row from live state each time.
 * expandedSteps and pendingFocus are the only view state carried between rebuilds, and
 * pendingFocus makes the first rebuild open and scroll to a focus step once.
 */
package com.dalmevex.dozeoff

import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.core.DozeOffController
import app.core.PhoneBrand
import app.core.PrefsManager
import app.core.ProgressState
import app.core.SetupSteps
import app.core.VerifyResult
import app.setup.PermissionButtonListener
import app.setup.PhoneSetupClickListener
import app.setup.StepActionListener
import app.system.SystemHelper
import com.dalmevex.dozeoff.foss.R
import com.google.android.material.appbar.MaterialToolbar
import java.util.ArrayList
import java.util.Date
import java.util.HashSet

/**
 * Holds no step data of its own; every status is re-read from SetupSteps, PrefsManager and
 * SystemHelper on each refresh.
 */
class PhoneSetupActivity : AppCompatActivity() {

    /**
     * Scrolled to the first focus row at the end of refreshUi.
     */
    private lateinit var scroll: ScrollView
    private lateinit var stepContainer: LinearLayout
    /**
     * Holds the restart row and, on Android 11 and later, the stop row; it is cleared and refilled
     * on every refresh.
     */
    private lateinit var provenContainer: LinearLayout

    // Steps whose default open or closed state the user flipped with a tap
    @JvmField val expandedSteps = HashSet<String>()
    // Steps (by id) to open and scroll to when the screen is first shown
    private var focusSteps: List<String> = emptyList()
    /**
     * True only on a fresh launch that was given focus steps; while true, those steps are forced
     * open. It is cleared only once a matching row has been scrolled to.
     */
    private var pendingFocus = false

    lateinit var prefsManager: PrefsManager
    /**
     * Created with the activity as an initializer so the lambda can re-render the screen; it is
     * used for the notifications step's Open button.
     */
    @JvmField val setupHelper = DozeOffController(this) { refreshUi(); true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_setup)

        // Must be set before the first refreshUi, which onResume runs after onCreate, because the
        // status and proof rows read from it.
        prefsManager = PrefsManager(this)
        scroll = findViewById(R.id.setupScroll)
        stepContainer = findViewById(R.id.stepContainer)
        provenContainer = findViewById(R.id.provenContainer)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(PhoneSetupClickListener(this, 0))
        findViewById<TextView>(R.id.btnMoreHelp).setOnClickListener(PhoneSetupClickListener(this, 1))
        findViewById<TextView>(R.id.btnSetupLateHelp).setOnClickListener(PhoneSetupClickListener(this, 2))

        if (savedInstanceState != null) {
            // Brings back the user's toggles after recreation, such as a rotation, so open and
            // closed rows look the same as before.
            savedInstanceState.getStringArrayList("expanded")?.let { expandedSteps.addAll(it) }
        }
        // The extra is a list of step titles; a missing extra becomes an empty list, which turns
        // focusing off.
        focusSteps = intent.getStringArrayListExtra("focus_steps") ?: emptyList()
        // Not set on recreation, so a rotation neither scrolls again nor forces the focus steps
        // open again.
        pendingFocus = savedInstanceState == null && focusSteps.isNotEmpty()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes the user made in system settings while away
        // from this screen.
        refreshUi()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Bundle stores an ArrayList, so the set is copied into one; its order is not kept.
        outState.putStringArrayList("expanded", ArrayList(expandedSteps))
    }

    // Rebuilds the screen once the current event has been handled
    fun postRefresh() {
        // Row and button click handlers call this rather than refreshUi directly, so the row whose
        // listener is running is removed only after that listener returns.
        stepContainer.post { refreshUi() }
    }

    /**
     * Runs in a fixed order: header texts, step rows, proof rows, then the focus scroll, which
     * needs the rows built in this pass.
     */
    fun refreshUi() {
        // ─── Refresh header text ───
        val fullManufacturer = SystemHelper.getDeviceProfile(this)
        val brand = fullManufacturer.brand
        val label = fullManufacturer.label

        // For example, a label of "Pixel" gives "Set up your Pixel phone", and an empty label
        // gives the generic heading.
        val headingText = if (label.isNotEmpty()) "Set up your $label phone" else "Set up your phone"
        // The four listed brands always get the caution; any other brand gets it only when the
        // phone has DuraSpeed, and otherwise it is null, which hides the view.
        val cautionText = when (brand) {
            PhoneBrand.SAMSUNG, PhoneBrand.XIAOMI,
            PhoneBrand.HUAWEI, PhoneBrand.OPPO ->
                "Your phone can still stop DozeOff in some cases. DozeOff will tell you if it does."
            else -> if (fullManufacturer.hasDuraSpeed) "Your phone can still stop DozeOff in some cases. DozeOff will tell you if it does." else null
        }

        // Notes are separate paragraphs: a Huawei phone with both harmonyOs and newerSystem set gives
        // three, joined by blank lines.
        val notes = mutableListOf<String>()
        if (brand == PhoneBrand.HUAWEI) {
            if (fullManufacturer.harmonyOs)
                notes += "DozeOff isn't supported on HarmonyOS 5 and later."
            notes += "Most Huawei phones sold since 2019 have no Google services, so there are no Google push messages for DozeOff to help along. DozeOff can only help apps that keep their own connection, such as email apps."
        }
        if (fullManufacturer.newerSystem) notes += "Menu names may differ on your phone."
        val menuSummary = notes.joinToString("\n\n")

        val manualText = SetupSteps.getHelpLink(this)

        findViewById<TextView>(R.id.textHeading).text = headingText

        // Drop the "Phone setup: " prefix and capitalize what is left
        val articleTitle = manualText.label().removePrefix("Phone setup: ").replaceFirstChar { it.uppercase() }
        findViewById<TextView>(R.id.textProgress).text = articleTitle

        findViewById<TextView>(R.id.textWarning).apply {
            visibility = if (cautionText != null) View.VISIBLE else View.GONE
            text = cautionText ?: ""
        }
        findViewById<TextView>(R.id.textNotes).apply {
            // When there are no notes, menuSummary is an empty string and the view is hidden as
            // well.
            visibility = if (notes.isNotEmpty()) View.VISIBLE else View.GONE
            text = menuSummary
        }

        // ─── Dynamic steps + proof rows, rebuilt in place from live state ───
        stepContainer.removeAllViews()
        // The first row, in build order, whose step title is in focusSteps; later matches are
        // ignored.
        var focusTarget: View? = null
        val inflater = LayoutInflater.from(this)
        for (step in SetupSteps.buildSteps(this)) {
            val status = SetupSteps.getStepStatus(this, step)
            val row = inflater.inflate(R.layout.item_setup_step, stepContainer, false)
            val icon = row.findViewById<ImageView>(R.id.stepIcon)
            val titleView = row.findViewById<TextView>(R.id.stepTitle)
            val statusView = row.findViewById<TextView>(R.id.stepStatus)
            val reasonView = row.findViewById<TextView>(R.id.stepReason)
            val textView = row.findViewById<TextView>(R.id.stepText)
            // step.title is the key used for expandedSteps, focusSteps and the notifications
            // check, while step.subtitle is the text shown.
            titleView.text = step.subtitle
            reasonView.text = step.summary
            textView.text = step.body

            val okColor = getColor(R.color.success)
            val warnColor = getColor(R.color.warning)
            val neutralColor = getColor(R.color.text_secondary)
            // Confirmed and skipped steps can't be checked by the app, so they
            // get a neutral colour instead of green or yellow.
            when (status) {
                VerifyResult.CHECKED_OK -> {
                    icon.setImageResource(R.drawable.ic_check_circle)
                    icon.setColorFilter(okColor)
                    statusView.text = "Checked"
                    statusView.setTextColor(okColor)
                }
                VerifyResult.CHECKED_BAD -> {
                    icon.setImageResource(R.drawable.ic_warning)
                    icon.setColorFilter(warnColor)
                    statusView.text = "Not done"
                    statusView.setTextColor(warnColor)
                }
                VerifyResult.PROVEN -> {
                    icon.setImageResource(R.drawable.ic_check_circle)
                    icon.setColorFilter(okColor)
                    statusView.text = "Proven: DozeOff started by itself after a restart"
                    statusView.setTextColor(okColor)
                }
                VerifyResult.FAILED -> {
                    icon.setImageResource(R.drawable.ic_warning)
                    icon.setColorFilter(warnColor)
                    // The restart message shows the last restart as, for example, "Mar 5";
                    // otherwise the generic stopped message is used.
                    statusView.text = if (SetupSteps.isRestartMissed(this, step)) {
                        val restartDate = android.text.format.DateFormat.format("MMM d", java.util.Date(prefsManager.lastRestartTime())).toString()
                        "DozeOff didn't start after your phone restarted on $restartDate. Check this again."
                    } else {
                        "Your phone stopped DozeOff after you set this. Check it again."
                    }
                    statusView.setTextColor(warnColor)
                }
                VerifyResult.CONFIRMED -> {
                    icon.setImageResource(R.drawable.ic_check_circle)
                    icon.setColorFilter(neutralColor)
                    statusView.text = "Done (you confirmed)"
                    statusView.setTextColor(neutralColor)
                }
                VerifyResult.SKIPPED -> {
                    icon.setImageResource(R.drawable.ic_circle_outline)
                    icon.setColorFilter(neutralColor)
                    statusView.text = "Skipped (you couldn't find it)"
                    statusView.setTextColor(neutralColor)
                }
                VerifyResult.PENDING -> {
                    icon.setImageResource(R.drawable.ic_circle_outline)
                    icon.setColorFilter(warnColor)
                    statusView.text = "Not done yet"
                    statusView.setTextColor(warnColor)
                }
            }

            // Steps that still need work start open and the rest start closed;
            // a tap on the row flips that, and a step picked as the focus
            // target is always open.
            val needsWork = status == VerifyResult.CHECKED_BAD || status == VerifyResult.FAILED ||
                    status == VerifyResult.PENDING
            val body = row.findViewById<View>(R.id.stepBody)
            // A row is hidden when needsWork equals its toggle state and it isn't being forced
            // open. A PENDING step that was never tapped gives true versus false, so it is shown;
            // an untapped CHECKED_OK step gives false versus false, so it is hidden. Tapping
            // either one flips it.
            body.visibility = if (needsWork == expandedSteps.contains(step.title) &&
                    (!pendingFocus || !focusSteps.contains(step.title))) View.GONE else View.VISIBLE
            // A tap adds the title when it was absent and removes it otherwise.
            row.setOnClickListener(StepActionListener(this, step, 0))

            // ── Buttons ──
            // "Open" is named after the first settings link this phone can
            // reach; with no reachable link there is no button.
            val isNotif = step.title == "notifications"
            // A CHECKED_OK step has nothing left to open, so it gets no button.
            val openLabel: String? = if (status != VerifyResult.CHECKED_OK) {
                if (isNotif) {
                    "Open"
                } else {
                    // Takes the first link for which SystemHelper.buildIntent returns
                    // non-null; the label then depends only on which link that is.
                    val link = step.links.firstOrNull { SystemHelper.buildIntent(this, it) != null }
                    when {
                        link == null -> null
                        link == ProgressState.APP_DETAILS -> "Open App info"
                        link == ProgressState.SETTINGS -> "Open Settings"
                        else -> "Open"
                    }
                }
            } else {
                null
            }
            val openButton = row.findViewById<TextView>(R.id.btnStepOpen).apply {
                visibility = if (openLabel != null) View.VISIBLE else View.GONE
                text = openLabel ?: ""
                // The notifications step goes through the controller instead of a settings link, so
                // it always gets a plain "Open" label.
                setOnClickListener(PermissionButtonListener(isNotif, this@PhoneSetupActivity, step))
            }
            // Confirm and skip are only offered for steps the app can't check
            val needsConfirm = status != VerifyResult.CHECKED_OK && status != VerifyResult.CHECKED_BAD && status != VerifyResult.PROVEN
            val confirmButton = row.findViewById<TextView>(R.id.btnStepConfirm).apply {
                visibility = if (needsConfirm && status != VerifyResult.CONFIRMED) View.VISIBLE else View.GONE
                // The confirmation time is stored, and the posted refresh redraws the row from it.
                setOnClickListener(StepActionListener(this@PhoneSetupActivity, step, 1))
            }
            val skipButton = row.findViewById<TextView>(R.id.btnStepSkip).apply {
                visibility = if (needsConfirm && status != VerifyResult.CONFIRMED && status != VerifyResult.SKIPPED) View.VISIBLE else View.GONE
                setOnClickListener(StepActionListener(this@PhoneSetupActivity, step, 2))
            }
            // The button bar collapses when all three buttons are hidden, so no empty strip is
            // left under the row.
            row.findViewById<View>(R.id.stepButtons).visibility =
                if (openButton.visibility == View.VISIBLE || confirmButton.visibility == View.VISIBLE || skipButton.visibility == View.VISIBLE)
                    View.VISIBLE else View.GONE

            stepContainer.addView(row)
            // Runs after the row is added, so the scroll at the end refers to a view inside
            // stepContainer.
            if (focusTarget == null && focusSteps.contains(step.title)) focusTarget = row
        }

        // Proof rows: whether DozeOff started by itself after a restart, and
        // whether the phone has stopped it.
        provenContainer.removeAllViews()
        val okColor = getColor(R.color.success)
        val warnColor = getColor(R.color.warning)
        val neutralColor = getColor(R.color.text_secondary)

        // Proof rows reuse the step layout with the body hidden, and they have no click handler or
        // buttons.
        val restartRow = inflater.inflate(R.layout.item_setup_step, provenContainer, false)
        restartRow.findViewById<TextView>(R.id.stepTitle).text = "Starts by itself after a restart"
        restartRow.findViewById<View>(R.id.stepBody).visibility = View.GONE
        val restartIcon = restartRow.findViewById<ImageView>(R.id.stepIcon)
        val restartStatus = restartRow.findViewById<TextView>(R.id.stepStatus)
        // Three cases are checked in order. A missed restart warns with the restart date.
        // Otherwise, an auto-start time that is non-zero and at or after the last restart counts
        // as seen; for example, a restart at 1000 and an auto-start at 1200 count as seen. An
        // auto-start time of 0 leaves the row as not seen.
        if (SystemHelper.hasPendingRestartMiss(prefsManager)) {
            restartIcon.setImageResource(R.drawable.ic_warning)
            restartIcon.setColorFilter(warnColor)
            val restartDate = DateFormat.format("MMM d", Date(prefsManager.lastRestartTime())).toString()
            restartStatus.text = "Didn't start after the restart on $restartDate."
            restartStatus.setTextColor(warnColor)
        } else if (prefsManager.lastAutoStartTime() != 0L &&
            prefsManager.lastAutoStartTime() >= prefsManager.lastRestartTime()) {
            restartIcon.setImageResource(R.drawable.ic_check_circle)
            restartIcon.setColorFilter(okColor)
            val seenDate = DateFormat.format("MMM d", Date(prefsManager.lastAutoStartTime())).toString()
            restartStatus.text = "Seen working on $seenDate."
            restartStatus.setTextColor(okColor)
        } else {
            restartIcon.setImageResource(R.drawable.ic_circle_outline)
            restartIcon.setColorFilter(neutralColor)
            restartStatus.text = "Not seen yet. To test it, restart your phone, unlock it, and wait a few minutes before opening DozeOff."
            restartStatus.setTextColor(neutralColor)
        }
        provenContainer.addView(restartRow)

        // Only shown on Android 11 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val stopRow = inflater.inflate(R.layout.item_setup_step, provenContainer, false)
            stopRow.findViewById<TextView>(R.id.stepTitle).text = "Not stopped by your phone"
            stopRow.findViewById<View>(R.id.stepBody).visibility = View.GONE
            val stopIcon = stopRow.findViewById<ImageView>(R.id.stepIcon)
            val stopStatus = stopRow.findViewById<TextView>(R.id.stepStatus)
            // A null result means no stop is recorded, which gives the green row.
            val lastStop = SystemHelper.getStopAlertText(this)
            if (lastStop != null) {
                // Once the stop alert has been dismissed, the same stop is still shown but in
                // neutral colour with a "Last time:" prefix instead of as a warning.
                if (prefsManager.prefs.getBoolean("stop_alert_dismissed", false)) {
                    stopIcon.setImageResource(R.drawable.ic_circle_outline)
                    stopIcon.setColorFilter(neutralColor)
                    stopStatus.text = "Last time: $lastStop"
                    stopStatus.setTextColor(neutralColor)
                } else {
                    stopIcon.setImageResource(R.drawable.ic_warning)
                    stopIcon.setColorFilter(warnColor)
                    stopStatus.text = lastStop
                    stopStatus.setTextColor(warnColor)
                }
            } else {
                stopIcon.setImageResource(R.drawable.ic_check_circle)
                stopIcon.setColorFilter(okColor)
                stopStatus.text = "No stops recorded."
                stopStatus.setTextColor(okColor)
            }
            provenContainer.addView(stopRow)
        }

        // Copied into a val so the non-null check holds for the view captured by the posted
        // lambda.
        val target = focusTarget
        if (pendingFocus && target != null) {
            // Cleared so later refreshes from resumes and taps neither scroll again nor keep
            // forcing the focus steps open.
            pendingFocus = false
            // Scroll after layout has settled.
            scroll.post { scroll.smoothScrollTo(0, target.top) }
        }
    }
}
