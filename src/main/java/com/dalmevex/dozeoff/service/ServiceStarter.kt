/*
 * Starts DozeOffService from screens and receivers.
 */
package com.dalmevex.dozeoff.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object ServiceStarter {

    /** Starts the service as a foreground service, which Android allows from the background. */
    fun startForegroundService(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Starts the service plainly while the app may start services; from the background, where
     * Android refuses that, as a foreground service.
     */
    fun startService(context: Context, intent: Intent) {
        try {
            context.startService(intent)
        } catch (e: IllegalStateException) {
            startForegroundService(context, intent)
        }
    }
}
