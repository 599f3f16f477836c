package app.billing3

import android.content.Context

/**
 * Where a family's paid plans are read from and cancelled: the store (FirebaseSubscriptionSource)
 * or the Russian payment provider (YookassaSubscriptionSource).
 */
interface SubscriptionSource {
    suspend fun getBabyMonitorInfo(familyKey: String, callback: (BabyMonitorInfo) -> Unit)

    suspend fun getSubInfo(familyKey: String, callback: (SubInfo) -> Unit)

    fun cancelSubscription(context: Context, familyKey: String, onSuccess: () -> Unit, onError: () -> Unit)

    fun cancelBabyMonitor(context: Context, familyKey: String, onSuccess: () -> Unit, onError: () -> Unit)
}
