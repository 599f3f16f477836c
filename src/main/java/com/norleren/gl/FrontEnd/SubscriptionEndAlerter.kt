/*
 * Watches a family's payment data in the Firebase Realtime Database while the host activity is
 * started, and shows banners about the subscription state. The object registers itself as a
 * lifecycle observer when constructed. onStart opens a value listener on
 * families/<familyKey>/paydata, and onStop closes it, with the handle kept in subscription. Each
 * snapshot that has an expire child updates KGL.expiry. A premium result resets the expired-alert
 * count, shows the badge and may show the grace warning. A result that is neither premium nor
 * canceled shows the expired warning.
 */
package com.norleren.gl.FrontEnd

import android.content.Intent
import android.text.format.DateFormat
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import alerts.AlertBanner

import app.geoloc.R

import app.geoloc2.ServerClock

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.view.acivity.SubscriptionActivity

import org.jetbrains.anko.opaque

import app.family.BaseMapActivity

import app.support.getKglFromActivity

import app.family.sync.DatabaseSelector
import app.family.sync.ListenerRegistration

import java.io.Closeable
import java.util.Date

/**
 * Activity delegate to handle subscription
 */
class SubscriptionEndAlerter constructor(private val host: BaseMapActivity) : LifecycleObserver {
  /**
   * Handle to the attached database listener; it is closed before a new one is opened and again on
   * stop, so onStart does not stack listeners.
   */
  private var subscription: Closeable? = null
  /**
   * Set once the expired banner has been shown and never reset, so later onStart calls skip
   * listening for the life of this object.
   */
  private var warned: Boolean = false

  init {
    host.lifecycle.addObserver(this)
  }

  private fun showExpiredWarning() {
    // The listener is dropped before warning, so no more snapshots arrive until the next onStart,
    // which then returns early if the banner was shown.
    subscription?.close()
    subscription = null
    if (!warned) {
      // UserData.alertCount limits the expired banner to two showings; it is reset to 0 whenever a
      // snapshot finds the subscription premium.
      if (UserData.alertCount < 2) {
        warned = true
        AlertBanner.create(host).setIcon(R.drawable.ic_warning_white).setTitle(host.getString(R.string.warn_sub_expired))
                .setText(host.getString(R.string.warn_sub_expired_text))
                .setDismissible(true).setBackgroundColor(0xE93641.opaque)
                .setOnClickListener { openSubscriptionScreen(it) }
                .enableIconPulse(true)
                .enableVibration(true)
                .enableSwipeToDismiss().show()
        UserData.alertCount += 1
      }
    }
  }

  private fun openSubscriptionScreen(view: View) {
    host.startActivity(Intent(host, SubscriptionActivity::class.java))
    AlertBanner.dismiss(this.host)
  }

  private fun showGraceWarning(expiry: Long) {
    // The grace banner shows at most once per 24 hours of server time (86,400,000 ms), and only
    // while fewer than three grace banners have been hidden, because graceCount rises in the hide
    // listener.
    if (ServerClock.serverTimeMillis() - UserData.lastWarningTime >= 24 * 60L * 60 * 1000L && UserData.graceCount < 3) {
      UserData.lastWarningTime = ServerClock.serverTimeMillis()
      val expiryStr = DateFormat.getDateFormat(host).format(Date(expiry))
      AlertBanner.create(host).setIcon(R.drawable.ic_warning_white).setTitle(host.getString(R.string.warn_sub_expired))
              .setText(host.getString(R.string.warn_grace_text, expiryStr))
              .setBackgroundColor(0x009688.opaque)
              .setDismissible(true)
              .setOnClickListener { dismissWarning(it) }
              .setOnHideListener { incrementGraceCount() }
              .enableIconPulse(true)
              .enableVibration(true)
              .enableSwipeToDismiss().show()
    }
  }

  private fun dismissWarning(v: View) {
    AlertBanner.dismiss(host)
  }

  private fun incrementGraceCount() {
    UserData.graceCount += 1
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun onStart() {
    subscription?.close()
    if (warned) return

    val ref = DatabaseSelector.getReference2()
            .child("families")
            .child(host.getKglFromActivity().familyKey)
            .child("paydata")

    subscription = ListenerRegistration(ref.addValueEventListener(
            object : ValueEventListener {
              override fun onCancelled(error: DatabaseError) {
                //Nothing
              }

              override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.hasChild("expire")) {
                  // The cast expects expire to be stored as a number; Firebase delivers integer
                  // values as Long.
                  KGL.expiry = snapshot.child("expire").value as Long
                  if (KGL.isPremium()) {
                    UserData.alertCount = 0
                    host.showPremiumBadge()
                    if (!snapshot.hasChild("canceled") && snapshot.hasChild("grace")) {
                      val grace = snapshot.child("grace").value == true
                      if (grace) {
                        showGraceWarning(KGL.expiry)
                      }
                    }
                  } else if (!snapshot.hasChild("canceled")) {
                    // This is reached only when KGL.isPremium() is false and there is no canceled
                    // child.
                    showExpiredWarning()
                  }
                }
              }
            })
            , ref)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onStop() {
    subscription?.close()
    subscription = null
  }
}
