/*
 * What to check when notifications still come late, with a way back and a way to the phone setup
 * checklist.
 */
package com.dalmevex.dozeoff

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.setup.LateHelpClickListener
import com.dalmevex.dozeoff.foss.R

class LateHelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_late_help)
        findViewById<android.view.View>(R.id.btnLateClose).setOnClickListener(LateHelpClickListener(this, 0))
        findViewById<android.view.View>(R.id.btnLatePhoneSetup).setOnClickListener(LateHelpClickListener(this, 1))
    }
}
