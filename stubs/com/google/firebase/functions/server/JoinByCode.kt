// Stands in for the server's callable joinByCode (Cloud Functions): adds the caller to the family an invite code is reserved for.
package com.google.firebase.functions.server

import com.google.android.gms.tasks.Tasks
import com.google.firebase.functions.FirebaseFunctions

/**
 * {code} -> {status, famkey}. The inviter reserved the code under /temp/<code> (the family's key)
 * on its shard; a 7-character code starts with that shard's index, shorter ones are on shard 0.
 * 200 joined, 400 not a code, 404 no family has this code, 402 the family is full, 401 not signed in.
 */
class JoinByCode : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any {
        val code = (data as? Map<*, *>)?.get("code") as? String
        val uid = Families.caller() ?: return Families.status(401)
        if (code.isNullOrEmpty() || !code.all { it in '0'..'9' }) return Families.status(400)
        val db = Families.shard(if (code.length == 7) code[0] - '0' else 0) ?: return Families.status(404)
        return db.child("temp/$code").get().onSuccessTask { reserved ->
            val famKey = reserved!!.value as? String
            val familyDb = famKey?.let { Families.shardOf(it) }
            if (famKey == null || familyDb == null) Tasks.forResult(Families.status(404))
            else Families.join(familyDb, famKey, uid)
        }
    }
}
