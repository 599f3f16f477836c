/*
 * Builds the single ongoing notification shown while the app is active and posts it on the PERM
 * channel. It caches that notification and its large-icon bitmap in this object's fields. The
 * first call decodes the bitmap and builds the notification; every later call returns the same
 * Notification, whatever context it is given.
 */
package com.norleren.gl.backend.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.geoloc.R

import app.geoloc2.PendingIntentFlags

import java.util.Random

object PermanentNotificationHelper {

    private var cachedLogo: Bitmap? = null
    private var cachedNotification: Notification? = null

    /**
     * Decodes the launcher bitmap once; later calls return the cached bitmap without using ctx.
     */
    fun getLogo(ctx: Context): Bitmap {
        return cachedLogo ?: BitmapFactory.decodeResource(ctx.resources, R.drawable.ic_launcher_round_not).also {
             cachedLogo = it
        }
    }

    fun getPermanentNotification(ctx: Context): Notification {
        return cachedNotification ?: kotlin.run {
            val logo = getLogo(ctx)
            NotificationCompat.Builder(ctx, NotificationChannelType.PERM.name).apply {
                setSound(null)
                // The title and text strings are read once, when the notification is first built.
                setContentTitle(ctx.getString(R.string.app_name))
                setContentText(ctx.getString(R.string.geoloc_is_active))
                setSmallIcon(R.drawable.ic_notif)
                setLargeIcon(logo)
                setColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                // Tapping opens SplashScreen. The request code is a fresh random int, drawn only
                // once because the result is cached.
                setContentIntent(
                    PendingIntent.getActivity(
                        ctx,
                        Random().nextInt(),
                        Intent(ctx, com.norleren.gl.view.acivity.SplashScreen::class.java),
                        PendingIntentFlags.flags()
                    )
                )
                setAutoCancel(false)
                setPriority(NotificationCompat.PRIORITY_MIN)
                // Ongoing and not auto-cancelled, so it stays until code removes it. PRIORITY_MIN
                // counts only where channels are not used; elsewhere PERM's low importance
                // applies.
                setOngoing(true)
                // Uses the key permanent, the same string PERM uses as its channel group id.
                setGroup("permanent")
            }.build().also {
                cachedNotification = it
            }
        }
    }
}
