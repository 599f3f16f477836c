package com.norleren.gl

import app.family.sync.PushNotification2
import org.json.JSONObject

/**
 * Acts on a received push (FCM data or OneSignal additional data): the payload carries the
 * sender "id", the type "t" and the value "v", the same fields a push sent over a walkie-talkie
 * data channel carries (WTConnection). A missing "id" or "t" throws JSONException.
 */
fun handleNotification(payload: JSONObject, kgl: KGL) {
    PushNotification2(payload.getString("id"), payload.getInt("t"), payload.optString("v", "")).performAction(kgl)
}
