/*
 * Forwards the signed-in user's id, events and user properties to Firebase Analytics, Crashlytics
 * and OneSignal. Each service instance is fetched on every call rather than held in a field.
 * observeAuthState keeps the ids in step with Firebase Auth, while setUserId lets a caller push an
 * id directly.
 */
package app.recording

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal

class AnalyticsHelper(private val ctx: Context) {

    /**
     * Observes any sign-in / sign-out events to update the UserID.
     */
    fun observeAuthState() {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(ctx)
        val auth = FirebaseAuth.getInstance()

        // The listener runs once on registration and again on each sign-in or sign-out. A
        // signed-out state has no uid, so the last id set stays in place.
        auth.addAuthStateListener { firebaseAuth ->
            syncUserId(firebaseAnalytics, firebaseAuth)
        }
    }

    /**
     * Passes the current Firebase user's id to Crashlytics and Analytics
     */
    private fun syncUserId(firebaseAnalytics: FirebaseAnalytics, auth: FirebaseAuth) {
        val user = auth.currentUser
        user?.uid?.let { uid ->
            try {
                // Crashlytics is set first, so if it throws, the swallowed exception leaves
                // Analytics without the new id.
                FirebaseCrashlytics.getInstance().setUserId(uid)
                firebaseAnalytics.setUserId(uid)
            } catch (e: Exception) { }
        }
    }

    fun logEvent(eventName: String, bundle: Bundle? = null) {
        FirebaseAnalytics.getInstance(ctx).logEvent(eventName, bundle)
    }

    fun setUserId(uid: String?) {
        if(uid == null) return
        try {
            FirebaseAnalytics.getInstance(ctx).setUserId(uid)
            FirebaseCrashlytics.getInstance().setUserId(uid)
        } catch (e: Exception) { }
    }

    fun setUserProperty(name: String, value: Any) {
        val stringValue = value.toString()
        FirebaseAnalytics.getInstance(ctx).setUserProperty(name, stringValue)
        OneSignal.sendTag(name, stringValue)
    }
}
