/*
 * Turns a radio-button choice on the settings screen into a pulse interval in minutes and stores
 * it. When protection is on, it also reschedules the next pulse at once, so the new interval takes
 * effect without waiting for the previously scheduled pulse.
 */
package app.setup

import android.widget.RadioGroup
import com.dalmevex.dozeoff.SettingsActivity
import com.dalmevex.dozeoff.foss.R
import com.dalmevex.dozeoff.receiver.HeartbeatReceiver

/**
 * Writes the new pulse interval to prefs when the radio-group
 * selection changes, and reschedules the next pulse if protection is
 * already running.
 */
internal class PulseIntervalListener(
    private val activity: SettingsActivity,
) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        val interval = when (checkedId) {
            R.id.radio5min -> {
                5
            }

            R.id.radio10min -> {
                10
            }

            R.id.radio15min -> {
                15
            }

            else -> {
                // Any unrecognised checked id, including the -1 a RadioGroup reports when its
                // selection is cleared, falls back to 10 minutes, the same value as the 10-minute
                // button.
                10
            }
        }
        activity.prefsManager.prefs.edit()
            .putInt("pulse_interval_minutes", interval)
            .apply()

        // Reschedule immediately if protection is active
        if (activity.prefsManager.prefs.getBoolean("protection_enabled", false)) {
            HeartbeatReceiver.scheduleNextPulse(activity)
        }
    }
}
