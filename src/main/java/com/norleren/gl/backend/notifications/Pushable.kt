/*
 * Sends one push message to family members through two Firebase callable functions, one for
 * Android tokens and one for other members' tokens. send gathers the tokens and builds the payload
 * through the subclass's asMap. It calls each function, with one fallback call that passes the
 * payload's string form, and reports the result to an optional callback. SAFE and DANGER messages
 * also go to the family log on the first try. When no token is found, send reloads the family's
 * ids and defer schedules up to four resends, each a second later.
 */
package com.norleren.gl.backend.notifications

import android.util.Log

import app.family.sync.DatabaseSelector
import app.family.sync.PushIdCache

import app.support.AppException
import app.support.getCurrentGlApp

import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions

import com.norleren.gl.KGL
import com.norleren.gl.backend.PersistentIds

import org.json.JSONException
import org.json.JSONObject

import app.geoloc2.ServerClock

import java.util.Timer
import java.util.TimerTask

abstract class Pushable {
    companion object {
        /**
         * send checks only SAFE and DANGER: they decide whether a family-log entry is written and
         * whether it reads entered or outof.
         */
        const val SAFE = 1
        const val DANGER = -1
        const val PARENTS = "par"
        const val KIDS = "kids"
        const val MESSAGE = 0
        const val GPS_DISABLED = -3
        const val BATTERY_LOW = -4
        const val SHUTDOWN = -5
        const val USER_NEAR = -6
        const val MAX_TTL = 24 * 60 * 60

        /**
         * Rebuilt on every read from the current app's family key; the !! throws if no app is
         * available.
         */
        private val familyRef: DatabaseReference get() = DatabaseSelector.getReference2().child("/enlv/" + getCurrentGlApp()!!.familyKey)
    }

    /**
     * Counts defer calls for this instance and is never reset, so send writes the family log only
     * before the first resend.
     */
    private var retries = 0
    /**
     * lazy runs once, so if getCurrentGlApp gives null on first use, this instance keeps null and
     * every send returns early.
     */
    protected val kgl: KGL? by lazy { getCurrentGlApp() }

    /**
     * Builds the callable's payload for the given tokens; send calls it once for each non-empty
     * token set.
     */
    protected abstract fun asMap(ids: List<String>): Map<String, Any>
    @Throws(JSONException::class)
    protected abstract fun json(key: String): JSONObject
    abstract val value: String
    abstract val type: Int
    protected open val ttl: Int get() = 0

    open fun defer(target: String?): Boolean {
        // retries goes from 0 to 3 over four scheduled resends. The fifth call finds 4, adds no
        // timer and returns false. Each resend runs send(target) after 1000 ms with no callback.
        return if (retries++ < 4) {
            Timer().schedule(object : TimerTask() {
                override fun run() { send(target) }
            }, 1000)
            true
        } else
            false
    }

    open fun send(target: String? = null, callback: ((Boolean) -> Unit)? = null) {
        val kgl = kgl
        // Neither this return nor the familyStatus one below calls the callback.
        if (kgl == null) {
            AppException.log("Pushable: Failed to get app context")
            return
        }
        if (kgl.familyStatus < 0) {
            Log.wtf("¯\\_(ツ)_/¯", "Id or famkey is null")
            return
        }

        /* attach to family log */
        if (retries == 0 && (type == SAFE || type == DANGER)) familyRef.push().setValue(mapOf(
                "id" to kgl.userId,
                "message" to (if (type == SAFE) "entered" else "outof") + "://" + value,
                "timestamp" to ServerClock.serverTimeMillis()
        ))

        // Sets drop duplicates, so a token that is both stored and held by a member is sent once.
        // The first set feeds androidPush and the second feeds iosPush.
        val fcmTokens = LinkedHashSet<String>()
        val fcmPushTokens = LinkedHashSet<String>()

        // null, PARENTS and KIDS all take this path: every stored id plus every member's token,
        // with no filtering by role.
        if (target == null || target == PARENTS || target == KIDS) {

            /* previously stored ids */
            PersistentIds.apply {
                fcmTokens.addAll(androidIds)
                fcmPushTokens.addAll(iosIds)
            }

            /* add source from family */
            kgl.apply {
                // Android members add fcm and all others add pt; null tokens are skipped.
                family.members.values.forEach { member ->
                    if (member.isAndroid()) member.fcm?.also { fcmTokens.add(it) }
                    else member.pt?.also { fcmPushTokens.add(it) }
                }
            }
        } else {
            // apply returns the member, so the elvis branch runs only when the lookup fails, not
            // when the member's token is null.
            kgl.family[target]?.apply {
                if (isAndroid()) fcm?.also { fcmTokens.add(it) }
                else pt?.also { fcmPushTokens.add(it) }
            } ?: kotlin.run {
                // An unknown member ends the call without sending, and callback hears false.
                callback?.invoke(false)
                return
            }
        }

        var needDefer = false
        // Every outcome goes to report, which calls callback once, after the last of the two
        // sends: true when each went out.
        var pending = listOf(fcmTokens, fcmPushTokens).count { it.isNotEmpty() }
        var allSent = true
        // Example: with Android tokens only, pending starts at 1 and one success gives
        // callback(true). With both sets, an Android failure followed by an iOS success gives
        // callback(false) on the second report.
        val report = { sent: Boolean -> allSent = allSent && sent; if (--pending == 0) callback?.invoke(allSent) }
        if (fcmTokens.isNotEmpty()) {
            val map = asMap(fcmTokens.toList())
            // On failure the same function is called once more with map.toString(); the send
            // counts as failed only if that call also fails.
            FirebaseFunctions.getInstance("europe-west1").getHttpsCallable("androidPush").call(map).addOnSuccessListener {
                report(true)
            }.addOnFailureListener {
                Log.wtf("PUSHABLE", it)
                FirebaseFunctions.getInstance("europe-west1").getHttpsCallable("androidPush").call(map.toString()).addOnSuccessListener {
                    report(true)
                }.addOnFailureListener {
                    Log.wtf("PUSHABLE", it)
                    report(false)
                }
            }
        } else needDefer = true

        if (fcmPushTokens.isNotEmpty()) {
            // needDefer ends true only when both sets are empty; then pending is 0 and report
            // never runs.
            needDefer = false
            val map = asMap(fcmPushTokens.toList())
            FirebaseFunctions.getInstance("europe-west1").getHttpsCallable("iosPush").call(map).addOnSuccessListener {
                report(true)
            }.addOnFailureListener {
                Log.wtf("PUSHABLE", it)
                FirebaseFunctions.getInstance("europe-west1").getHttpsCallable("iosPush").call(map.toString()).addOnSuccessListener {
                    report(true)
                }.addOnFailureListener {
                    Log.wtf("PUSHABLE", it)
                    report(false)
                }
            }
        }

        // An empty family neither reloads ids nor defers, but the callback below still hears
        // false.
        if (needDefer && kgl.family.size > 0) {
            /* no push tokens found: reload the family's ids and retry later */
            PushIdCache.loadFamily(kgl.family)
            defer(target)
        }
        // Nothing went out now, so callback hears false; a deferred resend reports to no one.
        if (needDefer) callback?.invoke(false)
    }
}
