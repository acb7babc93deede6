/*
 * Settings: how often the heartbeat pulses (5, 10 or 15 minutes).
 */
package com.dalmevex.dozeoff

import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import app.core.PrefsManager
import app.setup.PulseIntervalListener
import com.dalmevex.dozeoff.foss.R

/**
 * The listener is attached only after the initial check.
 */
class SettingsActivity : AppCompatActivity() {

    lateinit var prefsManager: PrefsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefsManager = PrefsManager(this)
        val group = findViewById<RadioGroup>(R.id.radioInterval)
        // The stored interval picks the radio button. Any value other than 5 or 15, including the
        // default 10 when nothing is stored, checks the 10-minute button.
        group.check(
            when (prefsManager.prefs.getInt("pulse_interval_minutes", 10)) {
                5 -> R.id.radio5min
                15 -> R.id.radio15min
                else -> R.id.radio10min
            },
        )
        // Attached after check(), so restoring the stored choice does not reach
        // PulseIntervalListener.
        group.setOnCheckedChangeListener(PulseIntervalListener(this))
    }
}
