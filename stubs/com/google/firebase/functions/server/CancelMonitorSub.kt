// Stands in for the server's callable "cancelMonitorSub": ends the renewal of a family's baby-monitor plan paid through the Russian payment provider.
package com.google.firebase.functions.server

import app.family.sync.DatabaseSelector
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Gets {famKey} from CancelSubscriptionDialog. Removes the family's recurring monitor payment
 * (yookassa_calls/<key> on the payments database); the minutes already bought stay.
 */
class CancelMonitorSub : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any? {
        val famKey = (data as? Map<*, *>)?.get("famKey") as? String
        if (famKey.isNullOrEmpty())
            throw FirebaseFunctionsException("no family", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null)
        return DatabaseSelector.getDebugReference().child("yookassa_calls").child(famKey).removeValue()
            .continueWith { mapOf("status" to 200) }
    }
}
