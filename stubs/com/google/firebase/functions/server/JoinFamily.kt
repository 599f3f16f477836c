// Stands in for the server's callable joinFamily (Cloud Functions): creates a family, or adds the caller to one by its key.
package com.google.firebase.functions.server

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import java.security.SecureRandom

/**
 * {famkey} -> {status, famkey}: 200 joined (or already in), 402 full, 404 no such family, 401 not
 * signed in. {index} -> {status, famkey}: 200 with the key of a new family on that shard holding
 * only the caller.
 */
class JoinFamily : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any {
        val args = data as? Map<*, *> ?: return Families.status(400)
        val uid = Families.caller() ?: return Families.status(401)
        val famKey = args["famkey"] as? String
        if (famKey != null) {
            val db = Families.shardOf(famKey) ?: return Families.status(404)
            return Families.join(db, famKey, uid)
        }
        val index = args["index"] as? Int ?: return Families.status(400)
        val db = Families.shard(index) ?: return Families.status(400)
        val random = SecureRandom()
        val key = (1..20).map { Families.KEY_CHARS[random.nextInt(Families.KEY_CHARS.length)] }
            .joinToString("") + if (index > 0) "$index" else ""
        db.child("families/$key/members2/$uid").setValue(true)
        return mapOf("status" to 200, "famkey" to key)
    }
}

/** The server's view of the family shards and members, shared by its callables. */
internal object Families {
    const val KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

    /** Members a family may hold: free families two, paid ones (paydata/expire ahead) ten. */
    private const val FREE_SIZE = 2
    private const val PAID_SIZE = 10

    fun status(code: Int): Map<String, Any> = mapOf("status" to code)

    fun caller(): String? = FirebaseAuth.getInstance().currentUser?.uid

    /** Shard 0 is the default database, the others the app's numbered ones; null for no such shard. */
    fun shard(index: Int): DatabaseReference? = when (index) {
        0 -> FirebaseDatabase.getInstance().reference
        1, 2 -> FirebaseDatabase.getInstance("https://app-geoloc-$index.firebaseio.com").reference
        else -> null
    }

    /** A key longer than 20 characters ends with its shard's index; shorter keys live on shard 0. */
    fun shardOf(famKey: String): DatabaseReference? =
        if (famKey.length > 20) famKey.last().digitToIntOrNull()?.let { shard(it) } else shard(0)

    /** Adds uid to the family's members2 unless the family is missing (404) or full (402). */
    fun join(db: DatabaseReference, famKey: String, uid: String): Task<Map<String, Any>> {
        if (famKey.isEmpty() || famKey.any { it in ".#$[]/" }) return Tasks.forResult(status(404))
        return db.child("families/$famKey").get().continueWith { read ->
            val family = read.result!!
            val members = family.child("members2")
            val expire = family.child("paydata/expire").value as? Long ?: 0L
            val size = if (expire > System.currentTimeMillis()) PAID_SIZE else FREE_SIZE
            when {
                !members.exists() -> status(404)
                members.hasChild(uid) -> mapOf("status" to 200, "famkey" to famKey)
                members.children.count() >= size -> status(402)
                else -> {
                    db.child("families/$famKey/members2/$uid").setValue(true)
                    mapOf("status" to 200, "famkey" to famKey)
                }
            }
        }
    }
}
