// Stands in for the server's callable "cancelPurchase": ends the renewal of a family's premium paid through the Russian payment provider.
package com.google.firebase.functions.server

import app.family.sync.DatabaseSelector
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Gets {famKey} from EditActivity and CancelSubscriptionDialog. The paid period runs to its end:
 * paydata is marked "canceled" and the family's recurring payment (yookassa/<key> on the
 * payments database, whose presence the app reads as "renews") is removed.
 */
class CancelPurchase : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any? {
        val famKey = (data as? Map<*, *>)?.get("famKey") as? String
        if (famKey.isNullOrEmpty())
            throw FirebaseFunctionsException("no family", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null)
        return DatabaseSelector.getDebugReference().child("yookassa").child(famKey).removeValue()
            .continueWithTask { DatabaseSelector.getReference2().child("families/$famKey/paydata/canceled").setValue(true) }
            .continueWith { mapOf("status" to 200) }
    }
}
