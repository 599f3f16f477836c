/*
 * Reads the same family records as the other source, but takes the displayed price from a second
 * per-family node under the debug reference, and cancels through an in-app dialog. Each read turns
 * on keepSynced and attaches a one-shot listener that starts a one-time get() of the price node.
 * The callback fires from that get's success listener, so the main listener is detached and sync
 * is off before the callback runs. If the price node exists, its string value is shown with a
 * ruble sign; otherwise the price comes from the local plan or period. Renewal status is never
 * queried: fallback paths pass isRenewNext false, and the other paths pass none.
 */
package app.billing3

import android.content.Context
import android.util.Log
import app.family.sync.DatabaseSelector
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class YookassaSubscriptionSource : SubscriptionSource {

    override suspend fun getBabyMonitorInfo(
        familyKey: String,
        callback: (BabyMonitorInfo) -> Unit
    ) {
        val ref = DatabaseSelector.getReference2().child("families/$familyKey/bm")
        // The monitor price lives under yookassa_calls/<familyKey>/value, apart from the
        // yookassa/<familyKey>/value node that getSubInfo reads.
        val refYookassa = DatabaseSelector.getDebugReference().child("yookassa_calls/" + familyKey + "/value")
        ref.keepSynced(true)
        var listener: ValueEventListener? = null

        listener = object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                callback(BabyMonitorInfo(isExist = false))
                Log.d("UserYookassaManager", "getBabyMonitorInfo ${null}")
                ref.removeEventListener(listener!!)
                ref.keepSynced(false)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // Unlike the Firebase source, a missing callTime defaults to 0 here; a missing
                    // expireTime defaults to 0, which makes isUnlimited false.
                    val expireMin = snapshot.child("callTime").getValue(Int::class.java) ?: 0
                    val expireDate = snapshot.child("expireTime").getValue(Long::class.java) ?: 0L
                    // This fixed-sku plan is used only when the price node is absent.
                    val plan = MonitorPlan.findBySkuId("unlimited_monitor")

                    // Only success is observed on this get(), and every callback for an existing
                    // record comes from inside this listener.
                    refYookassa.get().addOnSuccessListener { task ->
                        val data = task
                        if (data.exists()) {
                            Log.d("UserYookassaManager", familyKey +  " yookassa exist")
                            // The stored value is cast to String and suffixed, so "299" is shown
                            // as "299 ₽".
                            val yookassa = data.value as String
                            val text = yookassa + " ₽"
                                val price = text
                                val expire = expireDate > System.currentTimeMillis()
                                // This branch passes no isRenewNext, so the constructor's own
                                // default applies.
                                callback(
                                    BabyMonitorInfo(
                                        price,
                                        expireDate,
                                        minutesLeft = expireMin,
                                        isExist = true,
                                        isUnlimited = expire
                                    )
                                )
                        } else{
                            // The priceCents number is appended to the ruble sign as it stands;
                            // when no plan is found, the nullable toString gives "null ₽".
                            val text = plan?.priceCents.toString() + " ₽"
                                val price = text
                                val expire = expireDate > System.currentTimeMillis()
                                callback(
                                    BabyMonitorInfo(
                                        price,
                                        expireDate,
                                        minutesLeft = expireMin,
                                        isExist = true,
                                        isUnlimited = expire,
                                        isRenewNext = false
                                    )
                                )
                            Log.d("UserYookassaManager", familyKey +  " yookassa empty")
                        }
                    }

                } else {
                    callback(BabyMonitorInfo(isExist = false))
                }
                Log.d("UserYookassaManager", "getBabyMonitorInfo ${snapshot.value}")
                // The listener is removed here, before the asynchronous price get() completes,
                // which is why the callback above does not depend on it.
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
        // The subscription price is read from yookassa/<familyKey>/value, not from the calls node
        // used for the monitor.
        val refYookassa = DatabaseSelector.getDebugReference().child("yookassa/" + familyKey + "/value")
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
                        val date = snapshot.child("expire").value as Long
                        // The period id comes from the stored "period" child and is cast to
                        // String; when that child is absent, the monthly period id is used.
                        val periodId = if (snapshot.child("period").exists())
                            snapshot.child("period").value as String
                        else
                            SubscriptionPeriod.MONTH.id

                        // fromId may return null, and then the plan name shows "error", as does
                        // the price on the fallback path.
                        val paySysytem = SubscriptionPeriod.fromId(periodId)
                        Log.d("UserYookassaManager", "getSubInfo ${snapshot.value}")
                        refYookassa.get().addOnSuccessListener { task ->
                            val data = task
                            if (data.exists()) {
                                Log.d("UserYookassaManager", familyKey +  " yookassa exist")
                                val yookassa = data.value as String
                                // The period's display name is the plan label on both branches;
                                // only the price source differs.
                                val plan = paySysytem?.getDisplayName() ?: "error"
                                val text = yookassa + " ₽"
                                val price = text
                                val expire = date > System.currentTimeMillis()
                                callback(
                                    SubInfo(
                                        plan,
                                        price,
                                        date,
                                        isExist = true,
                                        isActive = expire
                                    )
                                )
                            } else{
                                val plan = paySysytem?.getDisplayName() ?: "error"
                                // Without a price node, the price comes from the period itself,
                                // with "error" when no period matched.
                                val price = paySysytem?.price ?: "error"
                                val expire = date > System.currentTimeMillis()
                                callback(
                                    SubInfo(
                                        plan,
                                        price,
                                        date,
                                        isExist = true,
                                        isActive = expire,
                                        isRenewNext = false
                                    )
                                )
                                Log.d("UserYookassaManager", familyKey +  " yookassa empty")
                            }
                        }
                    }
                } else {
                    callback(SubInfo(isExist = false, isActive = false))
                }
                // As in getBabyMonitorInfo, this cleanup runs before the price read returns.
                ref.removeEventListener(listener!!)
                ref.keepSynced(false)
            }
        }
        ref.addListenerForSingleValueEvent(listener!!)

    }

    /**
     * The dialog handles the cancellation itself; this method only forwards the dialog's outcome
     * to the caller's lambdas, and that outcome arrives after show() returns.
     */
    override fun cancelSubscription(
        context: Context,
        familyKey: String,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {
        val dialog = CancelSubscriptionDialog(context, PaymentType.PREMIUM)
        dialog.setListener(object : CancelListener {
            override fun onSuccess() {
                // The log line is only diagnostic; the caller's onSuccess is what reacts to the
                // cancellation.
                Log.d("removeYookassa", "onSuccess subcontroller")
                onSuccess.invoke()
            }
            override fun onError() {onError.invoke()}
        })
        dialog.show()
    }

    /**
     * This mirrors cancelSubscription but opens the dialog for PaymentType.MONITOR, so the monitor
     * plan is cancelled instead.
     */
    override fun cancelBabyMonitor(
        context: Context,
        familyKey: String,
        onSuccess: () -> Unit,
        onError: () -> Unit
    ) {
        val dialog = CancelSubscriptionDialog(context, PaymentType.MONITOR)
        dialog.setListener(object : CancelListener {
            override fun onSuccess() {onSuccess.invoke()}
            override fun onError() {onError.invoke()}
        })
        dialog.show()
    }

    companion object
}
