// Stands in for the server's callable "consumePurchase": the store purchase confirmed on the server, which pays the family's plan.
package com.google.firebase.functions.server

import app.family.sync.DatabaseSelector
import app.geoloc2.ServerClock
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.norleren.gl.KGL

/**
 * Gets {token, package, sku} from PurchasesManager.onPurchasesUpdated. The server would ask the
 * store for the purchase and its obfuscated account id, the family key the billing flow was given;
 * here the family is the caller's own. Writes families/<key>/paydata {expire, sku} (the expiry the
 * app reads) and purchaseTokens/<token> = key for getFamilyIdFromPurchaseToken.
 */
class ConsumePurchase : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any? {
        val args = data as? Map<*, *>
        val token = args?.get("token") as? String
        val sku = args?.get("sku") as? String
        val familyKey = KGL.instanceRef?.get()?.familyKey
        if (token.isNullOrEmpty() || sku == null || args["package"] != "app.geoloc" || familyKey.isNullOrEmpty())
            throw FirebaseFunctionsException("invalid purchase", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null)
        val root = DatabaseSelector.getReference2()
        val expire = ServerClock.serverTimeMillis() + periodMillis(sku)
        return root.updateChildren(mapOf(
            "families/$familyKey/paydata" to mapOf("expire" to expire, "sku" to sku),
            "purchaseTokens/$token" to familyKey
        )).continueWith { mapOf("expire" to expire) }
    }

    companion object {
        private const val DAY = 24L * 60 * 60 * 1000

        /** The paid period of a product: week, year or (every other product) month. */
        fun periodMillis(sku: String): Long = when {
            sku.startsWith("week") -> 7 * DAY
            sku.contains("year") -> 365 * DAY
            else -> 30 * DAY
        }
    }
}
