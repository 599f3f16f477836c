// Stands in for the server's callable androidPush: sends a push to Android devices' FCM tokens.
package com.google.firebase.functions.server

import com.google.firebase.functions.FirebaseFunctions
import java.util.Collections

/**
 * Takes the push as the app sends it (include_player_ids, data {id, v, t}, ttl, ...) and records it
 * as delivered, in the order received, for a run to read back.
 */
class AndroidPush : FirebaseFunctions.Handler {
    companion object {
        @JvmField
        val pushed: MutableList<Any?> = Collections.synchronizedList(ArrayList())
    }

    override fun call(data: Any?): Any? {
        pushed += data
        return null
    }
}
