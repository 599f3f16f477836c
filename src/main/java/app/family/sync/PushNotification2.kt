package app.family.sync

import android.content.Context
import com.norleren.gl.backend.notifications.PushNotification

/**
 * A push to the family with the payload of [PushNotification]; a received one is acted on with
 * [performAction].
 */
class PushNotification2(id: String, type: Int, value: String = "") : PushNotification(id, type, value) {

    constructor(type: Int, value: String = "") : this("", type, value)

    /** Acts on a received push: shows it to the user. */
    fun performAction(ctx: Context) = show(ctx)
}
