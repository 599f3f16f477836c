package com.norleren.gl.walkietalkie

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.geoloc.R
import app.geoloc2.PendingIntentFlags
import com.norleren.gl.view.acivity.SplashScreen

/**
 * Keeps the process in the foreground while walkie-talkie links are open. WTCore and
 * WTConnection stop it when the last link closes.
 */
class WTService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.flags()
        )
        val notification = NotificationCompat.Builder(this, "CHAT")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.wt_service_running))
            .setSmallIcon(R.drawable.ic_notif)
            .setContentIntent(open)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 61895
    }
}
