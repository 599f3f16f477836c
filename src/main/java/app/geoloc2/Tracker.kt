package app.geoloc2

import android.util.Log
import app.family.sync.PushIdCache
import app.family.sync.PushNotification2
import app.support.getCurrentGlApp
import com.norleren.gl.Containers.Member
import com.onesignal.OneSignal
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

object Tracker {
    private const val MAX_SILENT_PUSH_BACKOFF_MS = 60_000L
    private const val MAX_LOCATION_PUSH_W_BACKOFF_MS = MAX_SILENT_PUSH_BACKOFF_MS
    private const val TIME_TO_POKE_AGAIN = MAX_LOCATION_PUSH_W_BACKOFF_MS
    private const val SILENT_PUSH_DELAY_MS = 5000L
    private const val LOCATION_PUSH_DELAY_MS = 5000L

    // кого тректим
    private val trackingIds = ConcurrentHashMap<String, Boolean>()

    private fun hardPoke(id: String) {

        Dispatchers.IO.launchBlock {
            sendLocationPush(id)
        }
    }

    /**
     * Пушит всех ios участников, чей последний апдейт старше [TIME_TO_POKE_AGAIN]
     */
    private fun pokeStaleMembers() {
        val kgl = getCurrentGlApp() ?: return

        kgl.family.members.values
            .filter { it.isIos() && ServerClock.serverTimeMillis() - it.time > TIME_TO_POKE_AGAIN }
            .mapNotNull { it.id }
            .forEach { id -> hardPoke(id) }
    }

    /**
     * Отправка жёсткого пуша (t = -7) для обновления локации юзера ios, без звука.
     */
    private suspend fun sendLocationPush(id: String): Boolean {
        // Member push ids are checked before owner push ids. If neither has the id, false is
        // returned without posting.
        val pushId = PushIdCache.memberPushIds[id]
            ?: PushIdCache.ownerPushIds[id] ?: return false

        val dataJson = JSONObject().apply {
            put("content_available", true)
            put("contents", JSONObject().put("en", "Location update"))
            put("collapse_id", "update_notification")
            put("isIos", true)
            put("data", JSONObject().apply {
                // Throws if no app instance is current.
                val glApp = getCurrentGlApp()!!
                put("id", glApp.user.id) //мой id
                put("v", "")
                put("t", -7) // тип пуша
            })
            put("priority", 10)
            put("include_player_ids", org.json.JSONArray(arrayOf(pushId)))
            put("ttl", 60)
            put("ios_sound", "nil")
        }

        // Either callback resumes the coroutine exactly once. If neither fires, the caller stays
        // suspended.
        return suspendCoroutine { cont ->
            OneSignal.postNotification(dataJson, object : OneSignal.PostNotificationResponseHandler {
                override fun onSuccess(response: JSONObject?) {
                    cont.resume(true)
                }

                override fun onFailure(error: JSONObject?) {
                    cont.resume(false)
                }
            })
        }
    }

    /**
     * Отправка обычного пуша для участника.
     */
    private suspend fun sendSoftPoke(id: String): Boolean {
        Log.d("test_n", "start soft ios refresh id $id")
        val pushId = PushIdCache.memberPushIds[id]
            ?: PushIdCache.ownerPushIds[id] ?: return false
        val dataJson = JSONObject().apply {
            put("content_available", true)
            put("collapse_id", "update_notification")
            put("data", JSONObject().apply {
                val glApp = getCurrentGlApp()!!
                put("id", glApp.user.id) //мой id
                put("v", "")
                put("t", 40) // тип пуша
            })
            put("ios_sound", "nil")
            put("priority", 10)
            put("include_player_ids", org.json.JSONArray(arrayOf(pushId)))
            put("ttl", 60)
            put("huawei_msg_type", "data") //для Хуавей
        }

        return suspendCoroutine { cont ->
            OneSignal.postNotification(dataJson, object : OneSignal.PostNotificationResponseHandler {
                override fun onSuccess(response: JSONObject?) {
                    cont.resume(true)
                }

                override fun onFailure(error: JSONObject?) {
                    cont.resume(false)
                }
            })
        }

    }

    // есть ли в списке отслежки данный id, если да, то он отслеживает
    fun isTracking(id: String): Boolean {
        // Absent ids read as false. False is also returned while a stopped loop is still winding
        // down.
        return trackingIds[id] ?: false
    }

    /**
     * Шлёт обычный пуш на все известные push id,
     * а через 10 секунд пушит ios участников с устаревшей локацией.
     */
    fun pokeAll() {
        // The same push id can appear in both maps, so it may be listed twice.
        val allPushIds = PushIdCache.ownerPushIds.values +
                PushIdCache.memberPushIds.values

        val dataJson = JSONObject().apply {
            put("content_available", true)
            put("collapse_id", "update_notification")
            put("data", JSONObject().apply {
                val glApp = getCurrentGlApp()!!
                put("id", glApp.user.id) //id запросившей
                put("v", "")
                put("t", 40)
            })
            put("ios_sound", "nil")
            put("priority", 10)
            put("include_player_ids", org.json.JSONArray(allPushIds))
            put("ttl", 60)
            put("huawei_msg_type", "data")
        }

        OneSignal.postNotification(dataJson, object : OneSignal.PostNotificationResponseHandler {
            override fun onSuccess(response: JSONObject?) {}
            override fun onFailure(error: JSONObject?) {}
        })

        // After 10 s, iOS members whose location is still older than 60 s get a hard push.
        Timer().schedule(object: TimerTask(){
            override fun run() {
                pokeStaleMembers()
            }

        }, 10000)
    }

    fun startTracking(member: Member, onStopTracking: () -> Unit) {
        val id = member.id ?: return
        // The map value is a three-state flag. An absent id starts a new loop. True means a loop
        // is already running. False is taken as a loop that was asked to stop but has not exited
        // yet: it is flipped back to true so that loop keeps going, and no second loop starts.
        val trackingState = Tracker.trackingIds[id]
        if (trackingState == true) return
        Tracker.trackingIds[id] = true
        if (trackingState == false) return

        if (member.isIos()) {

            Dispatchers.IO.launchBlock {
                sendSoftPoke(id)
                // The result of this first soft poke is ignored; only sends inside the loop can
                // stop tracking.
                delay(SILENT_PUSH_DELAY_MS)

                while (true) {
                    if (trackingIds[id] == true) {
                        val serverTime = ServerClock.serverTimeMillis()
                        val pokeSuccessful =
                            if (serverTime - member.time < MAX_SILENT_PUSH_BACKOFF_MS) {
                                sendSoftPoke(id)       // можно часто
                            } else {
                                sendLocationPush(id)   // редкие жёсткие
                            }

                        // Any failed send ends tracking, including when no push id is cached for
                        // the id.
                        if (!pokeSuccessful) {
                            //  ошибка — выходим
                            trackingIds.remove(id)
                            onStopTracking()
                            break
                        }

                        // пауза перед следующим пингом
                        delay(LOCATION_PUSH_DELAY_MS)
                    } else {
                        // отслеживание выключено — выходим
                        trackingIds.remove(id)
                        onStopTracking()
                        break
                    }
                }
            }
        } else {
            val pushDelayMs = 6_000L
            Dispatchers.IO.launchBlock {
                while (true) {
                    if (trackingIds[id] == true) {
                        val successfully = PushNotification2(777).sendAndAwait(id)
                        if (!successfully) {
                            trackingIds.remove(id)
                            onStopTracking()
                            break
                        } else {
                            delay(pushDelayMs)
                        }
                    } else {
                        trackingIds.remove(id)
                        onStopTracking()
                        break
                    }
                }
            }
        }
    }

    fun stopTracking(id: String) {
        // Sets false rather than removing, so the running loop sees the flag at its next check (up
        // to 5 or 6 s later), removes the id itself and calls onStopTracking.
        trackingIds[id] = false
    }

    fun stopAll() {
        // Snapshots the keys first, so loops removing ids concurrently do not affect which ids get
        // flagged.
        val ids = Collections.list(trackingIds.keys())
        ids.forEach {
            trackingIds[it] = false
        }
    }
}
