package com.norleren.gl.view.acivity

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.billing3.PurchasesListener
import app.billing3.PurchasesManager
import app.billing3.SubscriptionPlan
import app.geoloc.R
import com.norleren.gl.view.dialogs.TariffDieView

/**
 * The premium screen every upsell opens: one card per subscription plan; tapping a card starts its
 * purchase. A success that PurchasesManager reports closes the screen with RESULT_OK; a paid
 * subscription reaches the app through the family's pay data, which the map screen watches.
 */
class SubscriptionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        PurchasesManager.setListener(object : PurchasesListener {
            override fun onSuccess() {
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onError(code: Int) {
                Toast.makeText(this@SubscriptionActivity, R.string.purchase_failed, Toast.LENGTH_SHORT).show()
            }
        })
        PurchasesManager.startConnection(this)
        val plans = findViewById<LinearLayout>(R.id.plans)
        for (plan in SubscriptionPlan.entries) {
            val card = TariffDieView(this)
            card.bind(plan.periodLabel, plan.displayPrice, "${plan.displayPrice}/${plan.periodLabel}")
            card.setClickListener { buy(plan) }
            plans.addView(card)
        }
        findViewById<android.view.View>(R.id.close_button).setOnClickListener { finish() }
    }

    /**
     * A plan whose store details have not loaded, or a refused billing flow, shows a message.
     */
    private fun buy(plan: SubscriptionPlan) {
        if (!PurchasesManager.buyGlobalSubscription(this, plan))
            Toast.makeText(this, R.string.purchase_failed, Toast.LENGTH_SHORT).show()
    }
}
