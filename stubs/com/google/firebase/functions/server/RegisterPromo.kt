// Stands in for the server's callable registerPromo (Cloud Functions): records that a device came through a family's promo link.
package com.google.firebase.functions.server

import com.google.firebase.functions.FirebaseFunctions

/** {famuid, aid} -> {status}: the device's advertising id is kept under /promo/<famuid>/<aid>. */
class RegisterPromo : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any {
        val args = data as? Map<*, *>
        val famuid = args?.get("famuid") as? String
        val aid = args?.get("aid") as? String
        if (famuid.isNullOrEmpty() || aid.isNullOrEmpty() || (famuid + aid).any { it in ".#$[]/" }) {
            return Families.status(400)
        }
        Families.shard(0)!!.child("promo/$famuid/$aid").setValue(System.currentTimeMillis())
        return Families.status(200)
    }
}
