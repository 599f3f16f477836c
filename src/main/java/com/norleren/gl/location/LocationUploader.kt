package com.norleren.gl.location

import android.content.Context
import android.location.Location
import app.geoloc2.ServerClock
import app.support.getKglFromContext
import com.norleren.gl.Containers.Member
import com.norleren.gl.backend.user.UserData

/**
 * Writes a position to the member's record /users/<id>.
 */
object LocationUploader {
    @JvmStatic
    fun upload(ctx: Context, loc: Location) {
        val user = ctx.getKglFromContext().user
        user.location = loc
        val id = user.id ?: return
        // A hidden user's position stays on the device (Member.send() uploads zeros then).
        if (!UserData.visible) return
        Member.dbRef.child("/users/$id").updateChildren(
            mapOf(
                "lat" to loc.latitude,
                "lng" to loc.longitude,
                "acc" to loc.accuracy,
                "time" to ServerClock.serverTimeMillis()
            )
        )
    }
}
