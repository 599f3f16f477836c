/*
 * Shows a subscription offer screen and sends the user onward after a skip or a purchase. onCreate
 * builds a starred promo list, wires the buy and skip buttons, and rewrites the price label from
 * the plan that matches skuName, a SKU read from remote config. Skip logs analytics, opens either
 * the location permission screen or the main screen, and finishes this screen. Buy starts a
 * purchase through PurchasesManager. If the purchase starts, showPurchaseMessage watches the
 * family's paydata node until it exists, then logs success, routes onward the same way and stores
 * the expiry on KGL.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton

import app.geoloc.R

import app.billing3.PurchasesManager
import app.billing3.SubscriptionPlan
import app.family.sync.DatabaseSelector
import app.support.analyticsHelper
import app.support.getConfigValue
import app.support.getKglFromActivity
import app.support.getRemoteConfig
import app.support.hasPermission
import app.support.toBundle
import com.norleren.gl.KGL
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import org.jetbrains.anko.Bold
import org.jetbrains.anko.append


class TryNowActivity : AppCompatActivity(),
    View.OnClickListener {
    /**
     * Used by both onCreate and the buy branch of onClick; onCreate may overwrite it before either
     * reads it for a plan lookup.
     */
    private var skuName: String

    init {
        // The "week_v1" fallback applies only when asString() returns null; an empty config value
        // stays empty here and is replaced in onCreate.
        skuName = getRemoteConfig().getConfigValue("nu_kupi_sku").asString() ?: "week_v1"
    }

    /**
     * With a message it only shows a toast; with no argument, as onClick calls it, it waits for
     * the purchase to be written to the family's pay data.
     */
    fun showPurchaseMessage(msg: String? = null) {
        if (msg != null) {
            val toast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
            toast.show()
        } else {
            val fb = getKglFromActivity()
            val ref = DatabaseSelector.getReference2().child(
                "families/" + fb.familyKey + "/paydata"
            )
            // Listener stays registered until the purchase shows up in the family's pay data
            ref.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {

                }

                // Firebase calls this at once with the current value and again on every change, so
                // a paydata node that already exists triggers the success steps right away.
                override fun onDataChange(p0: DataSnapshot) {
                    // A missing node means nothing is recorded yet, so the listener stays attached
                    // and waits for the next change.
                    if (p0.exists()) {
                        analyticsHelper().logEvent(
                            "nu_kupi",
                            toBundle("result" to "ok")
                        )

                        Toast.makeText(
                            this@TryNowActivity,
                            R.string.message_purchase_succes,
                            Toast.LENGTH_LONG
                        ).show()


                        // Users without fine location permission go to the permission screen
                        // first; otherwise MainActivity opens with CLEAR_TASK and NEW_TASK, which
                        // clears the existing task.
                        if (!hasPermission(
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        ) {
                            startActivity(
                                Intent(
                                    this@TryNowActivity,
                                    LocationPermissionActivity::class.java
                                )
                            )
                        } else {
                            startActivity(Intent(this@TryNowActivity, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                        }
                        overridePendingTransition(
                            R.anim.slide_in_right,
                            R.anim.no_anim
                        )

                        // The listener is removed before the expiry is updated, so the success steps
                        // run from this listener once.
                        ref.removeEventListener(this)
                        // The cast throws if the expire child is absent or not stored as a Long.
                        KGL.expiry = p0.child("expire").value as Long
                    }
                }

            })
        }
    }

    /**
     * Only skip_btn is checked; any other clicked view, in practice buy_btn, takes the purchase
     * path.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.skip_btn) {
            analyticsHelper().logEvent(
                "nu_kupi", toBundle(
                    "result" to "SKIP"
                )
            )
            // Uses the same lp_name as the "seen" event logged in onCreate, so the two events pair
            // up.
            analyticsHelper().logEvent("onboarding_lp_screen_passed", Bundle().apply {
                putString("lp_name", "static_blue")
                putString("result", "skip")
            })
            if (!hasPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                startActivity(
                    Intent(
                        this@TryNowActivity,
                        LocationPermissionActivity::class.java
                    )
                )
            } else {
                startActivity(Intent(this@TryNowActivity, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim)
            // Finishing removes this offer from the back stack on the permission path, where no
            // task clearing happens.
            finish()
        } else {
            // Returns silently when no plan matches the SKU or when the purchase flow does not
            // start, so no listener is attached.
            val plan = SubscriptionPlan.findBySkuId(skuName) ?: return
            if (!PurchasesManager.buyGlobalSubscription(this, plan)) return
            showPurchaseMessage()
        }
    }

    override fun onStart() {
        super.onStart()
        analyticsHelper().logEvent("nu_kupi_shown")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_try_now)

        findViewById<TextView>(R.id.you_can_cancel)?.movementMethod =
            LinkMovementMethod.getInstance()

        // Each string id becomes one line: a bold red star, then the bold white text, then a
        // newline. With the five ids in promoStringIds, the result is five starred lines.
        findViewById<TextView>(R.id.promo_text).text = getPromoStringIds().map {
            getString(
                it
            )
        }.fold(SpannableStringBuilder()) { builder: SpannableStringBuilder, line: String ->
            builder.append("\u272d ", builder.Bold, ForegroundColorSpan(Color.RED))
            builder.append(line, builder.Bold, ForegroundColorSpan(Color.WHITE))
            builder.append("\n")
        }

        findViewById<RelativeLayout>(R.id.buy_btn).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.skip_btn)
            .setOnClickListener(this)
        // Covers an empty remote config value, which the init fallback does not catch.
        if (skuName.isEmpty()) skuName = "week_v1"
        // Replaces the literal "69.99$" with the plan's price and everything after the first '/'
        // with its period. For example, "69.99$/year" becomes "4.99$/week". A label without '/'
        // keeps its original tail, and no plan leaves the label unchanged.
        SubscriptionPlan.findBySkuId(skuName)?.let { plan ->
            plan.displayPrice.let { price ->
                findViewById<TextView>(R.id.price_text).let { priceText ->
                    priceText.text = priceText.text.toString().replace("69.99$", price).replaceAfter('/', plan.periodLabel)
                }
            }
        }

        analyticsHelper().logEvent("onboarding_lp_screen_seen", toBundle(
            "lp_name" to "static_blue"))

    }

    companion object {
        /**
         * List order sets the order of the promo lines on screen.
         */
        private val promoStringIds: List<Int> =
            listOf(
                R.string.text_premium_1,
                R.string.text_premium_2,
                R.string.text_premium_3,
                R.string.text_premium_4,
                R.string.no_ads
            )

        fun getPromoStringIds(): List<Int> = promoStringIds
    }

}
