package com.norleren.gl

import android.content.Context
import android.util.Log
import app.support.getCurrentGlApp
import com.onesignal.x1_2
import com.onesignal.y2_2
import java.util.Objects

class PushProcessor : y2_2.k0_2 {

    override fun remoteNotificationReceived(context: Context?, notificationEvent: x1_2?) {
        val notification = notificationEvent?.c() ?: return
        Log.d("test_n", "Received push ${notification.d()}")
        Objects.toString(notification.d())
        notification.g()
        val payload = notification.d() ?: return
        val kgl = getCurrentGlApp()!!
        handleNotification(payload,kgl)
    }


}
