package app.family.sync

import android.content.Context
import app.audio.WTCore
import app.lorlarix.MemberMarker
import app.support.getKglFromContext
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.KGL
import com.norleren.gl.backend.notifications.PushNotification
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.location.GPSControl
import com.norleren.gl.location.TrackService

/**
 * A push to the family with the payload of [PushNotification]; a received one is acted on with
 * [performAction].
 */
class PushNotification2(id: String, type: Int, value: String = "") : PushNotification(id, type, value) {

    constructor(type: Int, value: String = "") : this("", type, value)

    /**
     * Acts on a received push: a walkie-talkie call (1111, pushed by WTConnection with its room)
     * joins the caller's room; a baby-monitor call ([BABY_MONITOR_CALL], with its room) joins the
     * caller's room and sends the microphone's sound while this phone's baby monitor is on; a
     * position request (40) uploads this phone's position; live tracking (777) keeps this phone
     * tracking under the sender's key; a zone added (201, the zone's text) or removed (202, its
     * key) changes this phone's zones under the family's geofences keys; a new photo (327)
     * reloads the sender's photo. Any other push is shown to the user.
     */
    fun performAction(ctx: Context) {
        val kgl = ctx.getKglFromContext()
        when (type) {
            1111 -> kgl.family.members[id]?.let { WTCore.connect(it, value) }
            BABY_MONITOR_CALL -> if (UserData.babyMonitorEnabled) kgl.family.members[id]?.let { WTCore.answerBabyMonitor(it, value) }
            40 -> GPSControl.refresh(ctx)
            777 -> TrackService.requestTracking(ctx, id)
            201 -> Geozone.fromString(value)?.let { zone ->
                DatabaseSelector.getReference2().child("families/${kgl.familyKey}/geofences").get().addOnSuccessListener { zones ->
                    zones.children.firstOrNull { it.getValue(Geozone::class.java) == zone }?.let { kgl.putZone(it.key!!, zone) }
                }
            }
            202 -> kgl.removeZone(value)
            327 -> MemberMarker(id, ctx).load({ KGL.activityRef?.get()?.loadMemberAvatar(id) }, true)
            else -> show(ctx)
        }
    }

    companion object {
        /** Wakes the called member's phone for a baby-monitor call; the value is the call's room. */
        const val BABY_MONITOR_CALL = 1112
    }
}
