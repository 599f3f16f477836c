// Stands in for the server's callable "getFamilyIdFromPurchaseToken": the family a store purchase paid for.
package com.google.firebase.functions.server

import app.family.sync.DatabaseSelector
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Gets {purchaseToken, packageName, subscriptionId} from PurchasesManager.restore() and answers
 * {fk: family key, e: expiry in ms (Long)} from the records consumePurchase wrote; an unknown
 * token fails with NOT_FOUND.
 */
class GetFamilyIdFromPurchaseToken : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any? {
        val token = (data as? Map<*, *>)?.get("purchaseToken") as? String
            ?: throw FirebaseFunctionsException("no token", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null)
        val root = DatabaseSelector.getReference2()
        return root.child("purchaseTokens").child(token).get().continueWithTask { t ->
            val fk = t.result.value as? String
                ?: throw FirebaseFunctionsException("unknown purchase", FirebaseFunctionsException.Code.NOT_FOUND, null)
            root.child("families/$fk/paydata/expire").get().continueWith { e ->
                mapOf("fk" to fk, "e" to (e.result.value as? Number)?.toLong())
            }
        }
    }
}
