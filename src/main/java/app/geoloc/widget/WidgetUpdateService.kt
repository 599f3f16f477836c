/*
 * Keeps the app in the foreground for a short time while widgets are refreshed. startUpdate starts
 * the service as a foreground service. onCreate and every onStartCommand move it into the
 * foreground with the same notification id. Each start also restarts a ten-second timer that stops
 * the service, so repeated starts extend the time, and the service stops ten seconds after the
 * last start.
 */
package app.geoloc.widget

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.geoloc.R
import app.geoloc2.PendingIntentFlags
import app.support.startForegroundServiceCompat
import com.norleren.gl.backend.notifications.PermanentNotificationHelper
import com.norleren.gl.view.acivity.MainActivity
import java.util.Random
import java.util.Timer
import java.util.TimerTask

class WidgetUpdateService : Service() {



    /**
     * At most one stop timer is pending at a time; each start replaces it.
     */
    private var timer : Timer? = null

    private fun scheduleStop() {
        // The earlier timer is cancelled so its deadline cannot stop the service before the new
        // ten seconds run out.
        timer?.cancel()
        this.timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the Timer's own background thread.
                this@WidgetUpdateService.stopSelf()
            }
        }, 10000)

    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Calling this in onCreate puts the service in the foreground as soon as it exists, as
        // Android requires after a foreground-service start.
        startForeground(627235, buildNotification(this))

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(627235, buildNotification(this))
        scheduleStop()
        // START_STICKY lets the system recreate the service if it is killed.
        return START_STICKY
    }

    companion object {
        fun startUpdate(ctx: Context) {
            ctx.startForegroundServiceCompat(Intent(ctx, WidgetUpdateService::class.java))
        }

        fun buildNotification(ctx: Context): Notification {
            return NotificationCompat.Builder(ctx, "GPS")
                .setSound(null)
                .setSmallIcon(R.drawable.ic_notif)
                .setLargeIcon(PermanentNotificationHelper.getLogo(ctx))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText("Updating widget")
                .setContentIntent(
                    PendingIntent.getActivity(
                        ctx, Random().nextInt(), Intent(ctx, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.flags()
                    )
                )
                .setAutoCancel(true)
                .setColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.colorAccent
                    )
                )
                .build()
        }
    }

}
