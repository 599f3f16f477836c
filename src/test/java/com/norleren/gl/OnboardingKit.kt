package com.norleren.gl

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.family.sync.DatabaseSelector
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.server.JoinByCode
import com.google.firebase.functions.server.JoinFamily
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Steps the onboarding tests share: fresh stand-ins, a signed-in user, families on their shards. */
object OnboardingKit {
    val kgl: KGL get() = RuntimeEnvironment.getApplication() as KGL

    /** Calls of the server's joinByCode and joinFamily since the last reset. */
    val calls = mutableListOf<String>()

    fun reset() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseRemoteConfig.resetForTests()
        DatabaseSelector.select(0)
        calls.clear()
        freshSnackbars()
        FirebaseFunctions.register("joinByCode") { calls += "joinByCode"; JoinByCode().call(it) }
        FirebaseFunctions.register("joinFamily") { calls += "joinFamily"; JoinFamily().call(it) }
    }

    /**
     * Forgets the snackbar on show: the manager is a singleton holding it weakly, so one left by an
     * earlier activity kept the next from showing or not, as the garbage collector ran.
     */
    fun freshSnackbars() = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        .getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)

    /** Resets and signs in: the app's user has the uid and [name], no family. */
    fun signedIn(name: String = "Ann"): String {
        reset()
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        val uid = FirebaseAuth.getInstance().uid!!
        kgl.user.id = uid
        kgl.user.name = name
        kgl.user.famKey = null
        kgl.familyStatus = -1
        return uid
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles until [done] holds (other threads post back), at most 10 s. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    /** A key longer than 20 characters ends with its shard's index. */
    fun shard(index: Int): DatabaseReference = (if (index == 0) FirebaseDatabase.getInstance()
    else FirebaseDatabase.getInstance("https://app-geoloc-$index.firebaseio.com")).reference

    private fun shardOf(key: String) = shard(if (key.length > 20) key.last() - '0' else 0)

    /** A family with these members, and [code] reserved for it under /temp as the inviter does. */
    fun family(key: String, vararg members: String, code: String? = null) {
        shardOf(key).child("families/$key/members2").setValue(members.associateWith { true })
        code?.let { shard(if (it.length == 7) it[0] - '0' else 0).child("temp/$it").setValue(key) }
        idle()
    }

    fun read(ref: DatabaseReference): Any? {
        val task = ref.get()
        idle()
        return task.result.value
    }

    fun members(key: String): Set<String> =
        (read(shardOf(key).child("families/$key/members2")) as? Map<*, *>)?.keys?.map { it.toString() }?.toSet().orEmpty()

    /** The user's record on the family's shard. */
    fun userRecord(key: String, uid: String): Map<*, *>? = read(shardOf(key).child("users/$uid")) as? Map<*, *>

    /** Every text in the activity's window, snackbars included. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun startedClass(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className
}
