package app.family.sync

import android.content.Context
import app.audio.WTCore
import app.support.getKglFromContext
import com.norleren.gl.backend.notifications.PushNotification

/**
 * A push to the family with the payload of [PushNotification]; a received one is acted on with
 * [performAction].
 */
class PushNotification2(id: String, type: Int, value: String = "") : PushNotification(id, type, value) {

    constructor(type: Int, value: String = "") : this("", type, value)

    /**
     * Acts on a received push: a walkie-talkie call (1111, pushed by WTConnection with its room)
     * joins the caller's room; any other push is shown to the user.
     */
    fun performAction(ctx: Context) {
        if (type == 1111) ctx.getKglFromContext().family.members[id]?.let { WTCore.connect(it, value) } else show(ctx)
    }
}
