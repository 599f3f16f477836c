/*
 * Receives Firebase Cloud Messaging data messages, repacks the id, t and v fields into a
 * JSONObject and hands it to the same handleNotification used for OneSignal pushes. It also stores
 * refreshed tokens for the signed-in user.
 */
package com.norleren.gl

import android.os.Build
import android.util.Log
import androidx.annotation.Keep
import app.support.getCurrentGlApp
import com.google.android.gms.common.annotation.KeepName
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norleren.gl.Containers.Member
import com.norleren.gl.service.location.WatchService
import org.json.JSONObject

@Keep
@KeepName
class PushReceiver: FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {

        try{
            val data = message.data
            val payload = JSONObject()
            payload.accumulate("id",data["id"])
            // t must be present and numeric; otherwise the exception lands in the catch below,
            // which on Android P and later only restarts the watch service.
            payload.accumulate("t",data["t"]!!.toInt())
            payload.accumulate("v",data["v"])
            val device = getCurrentGlApp()!!
            handleNotification(payload,device)
        }
        catch (e: Exception) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
               WatchService.restartWatch(this)
            }
        }
    }



    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try{
            Log.d("test_n", "new token")
            // Without a signed-in user the token is not stored, and runtime errors from the write
            // are swallowed.
            FirebaseAuth.getInstance().currentUser?.uid?.let {
                Member.dbRef.child("users/$it/fcm").setValue(token)
            }
        }
        catch (ignored: RuntimeException){}
    }
}
