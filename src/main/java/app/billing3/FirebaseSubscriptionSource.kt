/*
 * Reads a family's baby-monitor and paid-subscription records once from the realtime database and
 * turns them into BabyMonitorInfo and SubInfo results, which are handed back through callbacks.
 * Each read turns on keepSynced, attaches a one-shot listener, and the listener detaches itself
 * and turns sync off on its first result. When a record exists, the callback runs later in a
 * coroutine on the main dispatcher, after PurchasesManager.haveActiveSub reports whether the sku
 * is renewing. A cancelled read calls back at once with isExist false, as does a missing node.
 * Both suspend functions return as soon as the listener is attached, so callers must wait for the
 * callback, not the return.
 */
package app.billing3

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.family.sync.DatabaseSelector
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FirebaseSubscriptionSource : SubscriptionSource {
    override suspend fun getBabyMonitorInfo(
        familyKey: String,
        callback: (BabyMonitorInfo) -> Unit
    ) {
        // Each call builds its own one-shot listener. Both outcomes remove it and undo the keepSynced(true)
        // call, so nothing stays attached after the first result.
        val ref = DatabaseSelector.getReference2().child("families/$familyKey/bm")
        // Turning sync on before the single-value read keeps this path fresh in the local cache
        // while the read is pending.
        ref.keepSynced(true)
        var listener: ValueEventListener? = null

        // This is assigned to the var before ref.addListenerForSingleValueEvent() runs, so the listener!! references inside the
        // callbacks point at this object.
        listener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                callback(BabyMonitorInfo(isExist = false))
                Log.d("UserSubscriptionManager", "getBabyMonitorInfo ${null}")
                // The ${null} interpolation logs the literal text "null", because there is no
                // snapshot on this path.
                ref.removeEventListener(listener!!)
                ref.keepSynced(false)
            }
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // A missing callTime defaults to 300. A missing expireTime defaults to 0,
                    // which always makes isUnlimited false.
                    val expireMin = snapshot.child("callTime").getValue(Int::class.java) ?: 300
                    val expireDate = snapshot.child("expireTime").getValue(Long::class.java) ?: 0L
                    // The plan is always looked up by the fixed MINS_UNLIM_MONTH sku, whatever the
                    // record holds, so the price shown is that plan's; a null result shows "error"
                    // as the price.
                    val plan = MonitorPlan.findBySkuId(MonitorPlan.MINS_UNLIM_MONTH.skuId)
                    // The callback for an existing record runs inside this coroutine, so it
                    // arrives after the listener below has already been removed.
                    val safeScope = CoroutineScope(Dispatchers.Main)
                    safeScope.launch {
                        val price = plan?.displayPrice ?: "error"
                        // For example, an expireTime one minute ahead of now gives isUnlimited
                        // true, and it turns false once that moment passes.
                        val expire = expireDate > System.currentTimeMillis()
                        val paying = PurchasesManager.haveActiveSub(MonitorPlan.MINS_UNLIM_MONTH.skuId)
                        callback(
                            BabyMonitorInfo(
                                price,
                                expireDate,
                                minutesLeft = expireMin,
                                isExist = true,
                                isUnlimited = expire,
                                isRenewNext = paying
                            )
                        )
                    }

                } else {
                    callback(BabyMonitorInfo(isExist = false))
                }
                Log.d("UserSubscriptionManager", "getBabyMonitorInfo ${snapshot.value}")
                // This cleanup runs right after the coroutine is launched, without waiting for it
                // to finish.
                ref.removeEventListener(listener!!)
                ref.keepSynced(false)
            }
        }
        ref.addListenerForSingleValueEvent(listener!!)
    }

    override suspend fun getSubInfo(
        familyKey: String,
        callback: (SubInfo) -> Unit
    ) {
        val ref = DatabaseSelector.getReference2().child("families/$familyKey/paydata")
        ref.keepSynced(true)
        var listener: ValueEventListener? = null

        listener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                callback(SubInfo(isExist = false, isActive = false))
                ref.removeEventListener(listener!!)
                ref.keepSynced(false)
            }
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    if (snapshot.hasChild("expire")) {
                        // expire holds epoch milliseconds and is compared against
                        // System.currentTimeMillis below.
                        val date = snapshot.child("expire").value as Long
                        // A missing sku reads as null and fails the cast, as does a non-string
                        // value, so either case falls back to "month_v4".
                        val sku =  try {snapshot.child("sku").value as String} catch (e: Exception) {"month_v4"}
                        val paySysytem = SubscriptionPlan.findBySkuId(sku)
                        Log.d("UserSubscriptionManager", "getSubInfo ${snapshot.value}")
                        val safeScope = CoroutineScope(Dispatchers.Main)
                        safeScope.launch {
                            // If no SubscriptionPlan matches the sku, both the label and the price
                            // show "error".
                            val plan = paySysytem?.periodLabel ?: "error"
                            val price = paySysytem?.displayPrice ?: "error"
                            val expire = date > System.currentTimeMillis()
                            // isActive comes from the stored expiry. isRenewNext comes
                            // separately from PurchasesManager.haveActiveSub for the same sku.
                            val paying = PurchasesManager.haveActiveSub(sku)
                            callback(
                                SubInfo(
                                    plan,
                                    price,
                                    date,
                                    isExist = true,
                                    isActive = expire,
                                    isRenewNext = paying
                                )
                            )
                        }

                    }
                } else {
                    callback(SubInfo(isExist = false, isActive = false))
                }
                ref.removeEventListener(listener!!)
                ref.keepSynced(false)
            }
        }
        ref.addListenerForSingleValueEvent(listener!!)

    }

    /**
     * Cancellation is left to the store's account subscriptions page, opened with ACTION_VIEW from
     * the given context.
     */
    override fun cancelSubscription(context: Context, familyKey: String, onSuccess: () -> Unit, onError : () -> Unit) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions?pli=1")
        )
        context.startActivity(intent)
    }

    /**
     * This opens the same page as cancelSubscription, so the monitor plan is managed alongside the
     * other subscriptions.
     */
    override fun cancelBabyMonitor(context: Context, familyKey: String, onSuccess: () -> Unit, onError: () -> Unit) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions?pli=1")
        )
        context.startActivity(intent)
    }

    companion object
}
