/*
 * Posts a red, colorized notification that opens SplashScreen when tapped. It uses a fixed
 * notification id, so each call replaces the one already shown.
 */
package app.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color

import app.geoloc.R
import app.geoloc2.PendingIntentFlags

import com.norleren.gl.view.acivity.SplashScreen

object SplashNotifier {

    fun showNotification(ctx: Context) {

        val intent = Intent(ctx, SplashScreen::class.java)
        // NEW_TASK lets the activity start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // PendingIntentFlags supplies the other flags.
        val pendingIntent = PendingIntent.getActivity(
            ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntentFlags.flags()
        )
        // On newer Android versions, this channel id must already be registered or the
        // notification is not shown.
        val notif = Notification.Builder(ctx, "ACHTUNG")
            .setContentText(ctx.getString(R.string.please_pisos))
            .setContentTitle(ctx.getString(R.string.achtung))
            .setColorized(true)
            .setColor(Color.RED)
            .setSmallIcon(R.drawable.ic_notif)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)
            .build()
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(61894, notif)
    }
}
