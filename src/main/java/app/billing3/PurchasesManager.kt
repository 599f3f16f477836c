/*
 * Keeps one Google Play Billing client, fills three product-detail maps once setup succeeds,
 * launches purchase flows from those maps and processes the purchases the library reports back.
 * startConnection must run first: it builds the client and registers this object for both purchase
 * updates and connection state. onBillingSetupFinished then starts background queries that fill
 * the maps, so the buy methods return false until those queries finish. Completed purchases go
 * through onPurchasesUpdated, which either grants time through FamilySync, does nothing, or asks a
 * cloud function to handle the purchase before consuming it. The registered PurchasesListener
 * receives the success or error outcome of the time grant.
 */
package app.billing3

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.MainThread
import androidx.annotation.UiThread
import app.family.sync.FamilySync
import app.support.getConfigValue
import app.support.getKglFromActivity
import app.support.getRemoteConfig
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.norleren.gl.KGL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * As a Kotlin object, this holds the BillingClient built from the Context given to startConnection
 * for the whole process lifetime.
 */
@SuppressLint("StaticFieldLeak")
object PurchasesManager: PurchasesUpdatedListener,
    BillingClientStateListener,
    PurchasesResponseListener,
    ConsumeResponseListener {

    /**
     * Reading this before startConnection throws UninitializedPropertyAccessException, because
     * every billing call below goes through it.
     */
    private lateinit var billingClient: BillingClient

    private var listener: PurchasesListener? = null
    /**
     * Set to true when setup returns OK and to false when the service disconnects.
     */
    private var connected: Boolean = false

    /**
     * Written from background coroutines after setup and read by the buy methods; a missing key
     * makes the matching buy method return false.
     */
    val subscriptionDetails = mutableMapOf<SubscriptionPlan, SkuDetails>()
    val inappDetails = mutableMapOf<IapPlan, SkuDetails>()
    val nannyDetails = mutableMapOf<MonitorPlan, SkuDetails>()

    val limitSmall: Int
        get() = 280
    val limitLarge: Int
        get() = 2800
    val isSandbox: Boolean
        get() = false
    val isRfUser: Boolean
        get() = getRemoteConfig().getConfigValue("is_rf").asBoolean()

    /**
     * Reads listener when invoked rather than when passed, so a listener set after the call
     * started still receives the outcome.
     */
    private object SuccessCallback: (() -> Unit) {
        override fun invoke() {
            PurchasesManager.listener?.onSuccess()
        }
    }

    /**
     * Ignores the exception it is given and always reports SERVICE_UNAVAILABLE.
     */
    private object ErrorCallback: ((Exception) -> Unit) {
        override fun invoke(p1: Exception) {
            PurchasesManager.listener?.onError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
        }
    }

    fun setListener(listener: PurchasesListener) {
        this.listener = listener
    }

    private fun showRewardAd(plan: MonitorPlan) {
        try {
            // The !! throws if instanceRef is null or its target has been cleared, and the catch
            // below turns that into an onError call.
            val kgl = KGL.instanceRef?.get()!!
            FamilySync.writeCallTime(
                kgl, plan.seconds + 120, SuccessCallback, ErrorCallback
            )
        } catch (e: Exception) {
            listener?.onError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
        }
    }

    @UiThread
    private fun loadInapps() {
        val skuList = listOf(
            IapPlan.ONE_MONTH.skuId,
            IapPlan.ONE_YEAR.skuId
        )
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()

        // The query runs on a new IO scope, so this method returns before the map is filled; if
        // the result list is null, the map is left unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            val res = billingClient.querySkuDetails(params)
            val skuDetailsList = res.skuDetailsList ?: return@launch
            for (skd in skuDetailsList) {
                // Any returned sku other than ONE_MONTH's is stored under ONE_YEAR, which relies
                // on only the two requested skus coming back.
                if (skd.sku == IapPlan.ONE_MONTH.skuId) inappDetails[IapPlan.ONE_MONTH] = skd
                else inappDetails[IapPlan.ONE_YEAR] = skd
            }
        }
    }

    @UiThread
    private fun loadNannyProducts() {
        // Runs a SUBS query alongside the INAPP query below, and both may write MINS_UNLIM_MONTH;
        // whichever finishes last wins.
        loadNannySubs()
        val skuList = listOf(
            MonitorPlan.MINS_30.skuId,
            MonitorPlan.MINS_90.skuId,
            MonitorPlan.MINS_180.skuId,
            MonitorPlan.MINS_UNLIM_MONTH.skuId,
            SubscriptionPlan.MONTH_GLOBAL.skuId
        )
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()

        CoroutineScope(Dispatchers.IO).launch {
            val res = billingClient.querySkuDetails(params)
            val skuDetailsList = res.skuDetailsList ?: return@launch
            for (skd in skuDetailsList) {
                // Skus matching none of these four plans are skipped, so
                // SubscriptionPlan.MONTH_GLOBAL's sku is requested but not stored here.
                val plan = listOf(MonitorPlan.MINS_30, MonitorPlan.MINS_90, MonitorPlan.MINS_180, MonitorPlan.MINS_UNLIM_MONTH)
                    .firstOrNull { it.skuId == skd.sku } ?: continue
                nannyDetails[plan] = skd
            }
        }
    }

    @UiThread
    private fun loadNannySubs() {
        val skuList = listOf(
            MonitorPlan.MINS_UNLIM_MONTH.skuId
        )
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()

        CoroutineScope(Dispatchers.IO).launch {
            val res = billingClient.querySkuDetails(params)
            val skuDetailsList = res.skuDetailsList ?: return@launch
            for (skd in skuDetailsList) {
                if (skd.sku == MonitorPlan.MINS_UNLIM_MONTH.skuId) {
                    nannyDetails[MonitorPlan.MINS_UNLIM_MONTH] = skd
                }
            }
        }
    }

    private fun loadSubscriptions() {
        // Requests every plan's sku; results that findBySkuId cannot map are skipped.
        val skuList = SubscriptionPlan.values().map { it.skuId }

        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build()

        CoroutineScope(Dispatchers.IO).launch {
            val res = billingClient.querySkuDetails(params)
            val skuDetailsList = res.skuDetailsList ?: return@launch
            for (skd in skuDetailsList) {
                val plan = SubscriptionPlan.findBySkuId(skd.sku) ?: continue
                subscriptionDetails[plan] = skd
            }
        }
    }

    @MainThread
    fun startConnection(ctx: Context) {
        // Inside apply, setListener resolves to the builder's method rather than this object's, so
        // this object is registered as the PurchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(ctx).apply {
            setListener(this@PurchasesManager)
            // The library will not build a client unless pending purchases are enabled first.
            enablePendingPurchases()
        }.build()
        // The outcome arrives later in onBillingSetupFinished.
        billingClient.startConnection(this)
    }

    /**
     * The result code is not checked; each purchase is handled by its own state, and a null list
     * means the loop does nothing.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        for (p in purchases.orEmpty()) {
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(p.purchaseToken)
                .build()

            // The result of consumeAsync goes to onConsumeResponse, which takes no action.
            // Purchases that are neither acknowledged nor PURCHASED, such as pending ones, are
            // skipped.
            if (p.isAcknowledged) {
                // It's acknowledged already, so consume it.
                billingClient.consumeAsync(params, this)
            } else if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Only the first sku is used, and first() throws if the list is empty.
                val sku = p.skus.first()

                when {
                    // Minute packs grant time by writing plan.seconds + 120 through FamilySync;
                    // this branch does not consume them.
                    sku == MonitorPlan.MINS_30.skuId -> showRewardAd(MonitorPlan.MINS_30)
                    sku == MonitorPlan.MINS_90.skuId -> showRewardAd(MonitorPlan.MINS_90)
                    sku == MonitorPlan.MINS_180.skuId -> showRewardAd(MonitorPlan.MINS_180)
                    // Purchases of the unlimited monthly plan get no handling here.
                    sku == MonitorPlan.MINS_UNLIM_MONTH.skuId -> {
                    }
                    else -> {
                        // Every other sku is sent to the cloud function with its token, package
                        // and sku. The purchase is consumed only if that call succeeds; on failure
                        // it stays unconsumed and no listener is told.
                        FirebaseFunctions.getInstance()
                            .getHttpsCallable("consumePurchase")
                            .call(
                                mapOf(
                                    "token" to p.purchaseToken,
                                    "package" to p.packageName,
                                    "sku" to p.skus.first()
                                )
                            ).addOnSuccessListener {
                                billingClient.consumeAsync(params, this)
                            }
                    }
                }
            }
        }
    }

    /**
     * Sends query results through the same handling as live purchase updates.
     */
    override fun onQueryPurchasesResponse(res: BillingResult, purchases: MutableList<Purchase>) {
        if (purchases != null) onPurchasesUpdated(res, purchases)
        else listener?.onError(res.responseCode)
    }

    /**
     * On a non-OK code, setup only logs. The maps stay empty, so every buy method returns false.
     */
    override fun onBillingSetupFinished(p0: BillingResult) {
        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
            connected = true
            loadSubscriptions()
            loadInapps()
            loadNannyProducts()
            if (isSandbox) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this)
            }
        } else {
            Log.wtf("BillingClient", "Response code ${p0.responseCode}")
        }
    }

    /**
     * Only clears the flag; nothing here reconnects.
     */
    override fun onBillingServiceDisconnected() {
        connected = false
    }

    /**
     * Returns true only if an auto-renewing SUBS purchase contains sku, so a cancelled
     * subscription that has not yet expired gives false.
     */
    suspend fun haveActiveSub(sku: String): Boolean {
        val response = billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS)
        for (p in response.purchasesList) {
            if (p.isAutoRenewing && p.skus.contains(sku)) {
                return true
            }
        }
        return false
    }

    override fun onConsumeResponse(p0: BillingResult, p1: String) {
    }

    /**
     * Returns false when the details have not loaded. OK means only that the flow was launched,
     * and the purchase itself arrives in onPurchasesUpdated. The family key is attached as the
     * account identifier.
     */
    fun buyMinutesPack(activity: Activity, subscription: MonitorPlan): Boolean {
        val skuDetails = nannyDetails[subscription] ?: return false
        val flowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(activity.getKglFromActivity().familyKey)
                .setObfuscatedProfileId("baby_monitor")
                .setSkuDetails(skuDetails)
                .build()

        val response = billingClient.launchBillingFlow(activity, flowParams)
        return response.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * After a launch returns OK, this immediately queries owned purchases of the same type, so any
     * already-owned items go through onPurchasesUpdated again. Every non-OK code returns false.
     */
    fun buyMonthlyPlan(activity: Activity, subscription: IapPlan): Boolean {
        val skuDetails = inappDetails[subscription] ?: return false
        val flowParams = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(activity.getKglFromActivity().familyKey)
            .setSkuDetails(skuDetails)
            .build()

        val response = billingClient.launchBillingFlow(activity, flowParams)
        if (response.responseCode == BillingClient.BillingResponseCode.OK) {
            billingClient.queryPurchasesAsync(skuDetails.type, this)
            return true
        } else if (response.responseCode == BillingClient.BillingResponseCode.ERROR ||
            response.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
        ) {

        } else {
            Log.d("test_inapp_p", "purchase end")
        }
        return false
    }

    /**
     * Logs and returns false when the subscription details have not loaded yet.
     */
    fun buyGlobalSubscription(activity: Activity, subscription: SubscriptionPlan): Boolean {
        val skuDetails = subscriptionDetails[subscription] ?: run {
            Log.wtf("WTF", "skuDetails is null")
            return false
        }
        val flowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(activity.getKglFromActivity().familyKey)
                .setSkuDetails(skuDetails)
                .build()

        val response = billingClient.launchBillingFlow(activity, flowParams)
        return response.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Returns null for RF users, an empty history, a failed function call, missing or mistyped
     * fields, or an expiry already in the past.
     */
    suspend fun restore(): Pair<String, Long>? {
        if (isRfUser) return null
        // The history callback resumes with the list, and a null list is treated the same as an
        // empty one.
        val hist = suspendCoroutine<List<PurchaseHistoryRecord>?> { cont ->
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { _, list ->
                cont.resume(list)
            }
        }
        if (hist.isNullOrEmpty()) {
            return null
        }
        // Keeps the record with the largest purchaseTime; for times 100, 300 and 200, the record
        // with 300 is chosen.
        var lastRec = hist.first()
        for (rec in hist) {
            if (lastRec.purchaseTime < rec.purchaseTime) {
                lastRec = rec
            }
        }
        val purchaseToken = lastRec.purchaseToken
        var res: HttpsCallableResult? = null
        try {
            // Both the success and failure listeners resume the continuation, so a failed call
            // yields null instead of suspending forever.
            res = suspendCoroutine { cont ->
                FirebaseFunctions.getInstance()
                    .getHttpsCallable("getFamilyIdFromPurchaseToken")
                    .call(mapOf(
                        "purchaseToken" to purchaseToken,
                        "packageName" to "app.geoloc",
                        "subscriptionId" to lastRec.skus.first()
                    ))
                    .addOnSuccessListener {
                        cont.resume(it)
                    }
                    .addOnFailureListener { cont.resume(null) }
            }
        } catch (e: Exception) {
            Log.wtf("RESTORE", e)
        }
        // The result data must be a map; a result of any other shape returns null.
        val data: Map<String, Any?> = res?.run { this.data as? Map<String, Any?> } ?: return null
        val fk = data["fk"] as? String ?: return null
        // Needs a boxed Long, so a value that arrives as an Integer fails the as? cast and returns
        // null.
        val e = data["e"] as? Long ?: return null
        // The value is compared with the current epoch time in milliseconds, and a value equal to
        // now still passes.
        if (e < System.currentTimeMillis()) return null
        return fk to e
    }

}
