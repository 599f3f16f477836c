/*
 * Shows an about screen with the group and user IDs and app details. When
 * UserData.currentUser().role is false, it also shows the current premium subscription and baby
 * monitor plan, both fetched from a billing source. Each onResume launches loadInfo in the
 * lifecycle scope, which hides or fills the premium and monitor sections through callbacks from
 * getBillingService and then binds the ID block. View fields are lazy lookups, so they resolve
 * only after setContentView in onCreate. Cancel links call the billing source and reload
 * everything on success, while the other buttons open a minutes sheet or the account deletion
 * screen.
 */
package com.norleren.gl.view.acivity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.billing3.FirebaseSubscriptionSource
import app.billing3.PurchasesManager
import app.billing3.SubscriptionSource
import app.billing3.YookassaSubscriptionSource
import app.billing4.MinutesSheet
import app.geoloc.R
import app.geoloc2.getClipboardManager
import app.support.getKglFromActivity
import org.jetbrains.anko.toast
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class AboutActivity : AppCompatActivity() {

    /**
     * The view lookups below are lazy: each one resolves on first read and caches the view, so
     * none of them may be read before setContentView runs in onCreate.
     */
    private val premiumPlanText: TextView by lazy {
        findViewById(R.id.premiumPlan)
    }
    private val premiumPriceText: TextView by lazy {
        findViewById(R.id.premiumPrice)
    }
    private val premiumBillingText: TextView by lazy {
        findViewById(R.id.premiumBillng)
    }
    private val premiumLayout: LinearLayout by lazy {
        findViewById(R.id.premiumLayout)
    }
    private val minutesPriceText: TextView by lazy {
        findViewById(R.id.minutesPrice)
    }
    private val minutesBillingText: TextView by lazy {
        findViewById(R.id.minutesBilling)
    }
    private val monitorLayout: LinearLayout by lazy {
        findViewById(R.id.monitorLayout)
    }
    private val unlimitedLayout: ConstraintLayout by lazy {
        findViewById(R.id.unlimitedLayout)
    }
    private val limitedLayout: ConstraintLayout by lazy {
        findViewById(R.id.limitedLayout)
    }
    private val minsBalanceText: TextView by lazy {
        findViewById(R.id.minsBalance)
    }

    private val buyMinsButton: Button by lazy {
        findViewById(R.id.buy_mins)
    }

    private val groupIdText: TextView by lazy {
        findViewById(R.id.groupId)
    }
    private val userIdText: TextView by lazy {
        findViewById(R.id.userId)
    }
    private val appInfoLayout: ConstraintLayout by lazy {
        findViewById(R.id.appInfo)
    }
    private val cancelPremiumText: TextView by lazy {
        findViewById(R.id.cancelPremium)
    }
    private val cancelMonitorText: TextView by lazy {
        findViewById(R.id.cancelMonitor)
    }

    private val privacyManagerButton: AppCompatButton by lazy {
        findViewById(R.id.privacy_manager)
    }

    private val subLoadingProgress: ProgressBar by lazy {
        findViewById(R.id.subLoadingPrg)
    }
    private val premiumBillingTitleText: TextView by lazy {
        findViewById(R.id.premiumBillingTitle)
    }
    private val monitorBillingText: TextView by lazy {
        findViewById(R.id.monitorBilling)
    }

    /**
     * Picks the source again on every call, so the Yookassa or Firebase choice follows
     * PurchasesManager.isRfUser at that moment.
     */
    private fun getBillingService(): SubscriptionSource = if (PurchasesManager.isRfUser) YookassaSubscriptionSource() else FirebaseSubscriptionSource()

    /**
     * The layout is set first so the lazy view fields can resolve; then the toolbar becomes the
     * action bar with an up arrow, and the privacy button opens the account deletion screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        privacyManagerButton.setOnClickListener(this::openAccountDeletion)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate arrives as android.R.id.home; it closes this activity,
        // and returning true marks the event as handled.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the sections when the user comes back from another
        // screen or after a cancel callback, since nothing fetched is kept between loads.
        loadInfo()
    }

    private fun loadInfo() {
        lifecycleScope.launch {
            // When the role flag is true, both billing sections are hidden and only the IDs are
            // bound; otherwise monitor info is requested first, then premium info, then the IDs
            // are bound.
            val isKid = UserData.currentUser().role

            if (isKid){
                premiumLayout.visibility = LinearLayout.GONE
                monitorLayout.visibility = LinearLayout.GONE
                bindAppInfo()
            } else {
                setUpMonitorInfo()
                setUpPremiumInfo()
                bindAppInfo()
            }

        }
    }

    private fun openAccountDeletion(view: View) {
        startActivity(Intent(this, AccountDeletionActivity::class.java))
    }


    // Formats the value as "H:MM" (value / 60, value % 60 padded to two digits)
    private fun formatDuration(minutes: Int): String {
        // A negative count returns "00:00", while other values follow H:MM: for example 125 gives
        // 2 hours and 5 minutes, padded to "2:05", and 600 gives "10:00".
        if (minutes < 0) return "00:00"
        val hours = (minutes / 60).toString()
        val minutesPart = minutes % 60
        val minutesString = (if (minutesPart < 10) ":0" else ":") + minutesPart

        return "$hours$minutesString"
    }

    private fun bindAppInfo() {
        // One text holding both IDs on two lines is captured by the click listener below and
        // copied as a single clip.
        val infoText =
            "Group ID: ${getKglFromActivity().familyKey}\nUser ID: ${getKglFromActivity().userId}"


        groupIdText.text = getKglFromActivity().familyKey
        userIdText.text = getKglFromActivity().userId

        appInfoLayout.setOnClickListener { copyIdsToClipboard(infoText, it) }
        findViewById<TextView>(R.id.version_name).text = "v6.7.3"
        // LinkMovementMethod makes links inside the credits text respond to taps.
        findViewById<TextView>(R.id.credits_text).movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun copyIdsToClipboard(text: String, v: View) {
        val clipboard: ClipboardManager =
            getClipboardManager()

        // The clip is plain text under a fixed label and replaces whatever primary clip was set
        // before.
        clipboard.setPrimaryClip(ClipData.newPlainText("GeoLoc IDs", text))

        v.context.toast("Copied to clipboard")
    }

    private suspend fun setUpMonitorInfo() {
        // With an unlimited monitor the section stays hidden and no request is made, so the cancel
        // and buy listeners are not attached in that case.
        if (UserData.unlimitedMonitor) {
            monitorLayout.visibility = LinearLayout.GONE
            Log.d("new_premium_11", "unlimited baby monitor")
        } else {
            // The section stays hidden until the callback reports an existing record, and the
            // unlimited flag is read again inside the callback at that later moment.
            monitorLayout.visibility = LinearLayout.GONE

            getBillingService().getBabyMonitorInfo(getKglFromActivity().familyKey) {
                if (it.isExist) {
                    monitorLayout.visibility = if (UserData.unlimitedMonitor) LinearLayout.GONE else LinearLayout.VISIBLE
                    minutesPriceText.text = it.price
                    // Dates use a fixed dd.MM.yyyy pattern under Locale.US, whatever the device
                    // locale.
                    minutesBillingText.text = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(it.nextBillingTime)
                    minsBalanceText.text = formatDuration(it.minutesLeft)
                    // The unlimited and limited blocks are set opposite to each other, so exactly
                    // one of them is visible.
                    unlimitedLayout.visibility = if (it.isUnlimited) ConstraintLayout.VISIBLE else ConstraintLayout.GONE
                    limitedLayout.visibility = if (it.isUnlimited) ConstraintLayout.GONE else ConstraintLayout.VISIBLE
                }
                // This line and the cancel link below run even when no record exists; without
                // renewal, the billing label switches to the inactive text and cancelling is not
                // offered.
                if (!it.isRenewNext) monitorBillingText.setText(R.string.inactive_billing_time)

                cancelMonitorText.visibility = if (it.isRenewNext) LinearLayout.VISIBLE else LinearLayout.GONE
            }

            cancelMonitorText.setOnClickListener(this::onMonitorClick)
            buyMinsButton.setOnClickListener(this::showHelpSheet)
        }
    }

    private fun onMonitorClick(view: View) {
        // The first lambda is the success callback of cancelBabyMonitor and reloads the info. The
        // trailing error lambda is empty.
        getBillingService().cancelBabyMonitor(this@AboutActivity, getKglFromActivity().familyKey, { loadInfo() }){}
    }

    private fun showHelpSheet(view: View) {
        // The bottom sheet is shown in this activity's fragment manager under the tag
        // ModalBottomSheet.
        MinutesSheet().show(supportFragmentManager, "ModalBottomSheet")
    }

    private suspend fun setUpPremiumInfo() {
        // Non-premium accounts see no premium section and get no cancel listener.
        if (!KGL.isPremium()) {
            premiumLayout.visibility = LinearLayout.GONE
            return
        }

        premiumLayout.visibility = LinearLayout.GONE
        // The spinner takes the place of the hidden section until getSubInfo calls back.
        subLoadingProgress.visibility = ProgressBar.VISIBLE

        getBillingService().getSubInfo(getKglFromActivity().familyKey) {
            // Fields are filled only when the record exists, while the section's visibility below
            // depends on isActive rather than isExist.
            if (it.isExist) {
                premiumPlanText.text = it.type
                premiumPriceText.text = it.price
                premiumBillingText.text = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(it.nextBillingTime)
            }

            subLoadingProgress.visibility = ProgressBar.GONE
            premiumLayout.visibility = if (it.isActive) LinearLayout.VISIBLE else LinearLayout.GONE

            cancelPremiumText.visibility =
                if (it.isRenewNext) LinearLayout.VISIBLE else LinearLayout.GONE

            if (!it.isRenewNext) premiumBillingTitleText.setText(R.string.inactive_billing_time)
        }
        // The listener is attached right after the request, before the callback decides whether
        // the cancel link is visible.
        cancelPremiumText.setOnClickListener(this::onPremiumClick)
    }

    private fun onPremiumClick(view: View) {
        // Success reruns loadInfo so every section is fetched again, and errors are dropped by the
        // empty trailing lambda.
        getBillingService().cancelSubscription(this@AboutActivity, getKglFromActivity().familyKey, { loadInfo() }){}
    }
}
