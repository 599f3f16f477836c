package com.norleren.gl.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.norleren.gl.backend.notifications.PermanentNotificationHelper

/**
 * The foreground service that keeps the app running until PermanentService takes over (that
 * service and SplashScreen stop this one once the permanent service runs).
 */
class TemporarySerice : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Same id and notification as PermanentService, so the hand-over replaces it.
        startForeground(3277849, PermanentNotificationHelper.getPermanentNotification(this))
        running = true
    }

    override fun onDestroy() {
        super.onDestroy()
        running = false
    }

    companion object {
        private var running = false

        @JvmStatic
        fun isRunning() = running
    }
}
