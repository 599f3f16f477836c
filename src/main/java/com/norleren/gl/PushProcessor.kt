/*
 * Passes the additional data of a received OneSignal notification to handleNotification with the
 * current app object; a missing event, notification or data payload ends the call early, while a
 * missing app object throws.
 */
package com.norleren.gl

import android.content.Context
import android.util.Log
import app.support.getCurrentGlApp
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal

class PushProcessor : OneSignal.OSRemoteNotificationReceivedHandler {

    override fun remoteNotificationReceived(context: Context?, notificationEvent: OSNotificationReceivedEvent?) {
        val notification = notificationEvent?.notification ?: return
        Log.d("test_n", "Received push ${notification.additionalData}")
        val payload = notification.additionalData ?: return
        val kgl = getCurrentGlApp()!!
        handleNotification(payload,kgl)
    }


}
