package com.norleren.gl.chat

import android.content.Context
import app.family.sync.DatabaseSelector
import app.support.getKglFromContext
import com.google.firebase.database.ServerValue
import com.norleren.gl.backend.notifications.PushNotification
import com.norleren.gl.backend.notifications.Pushable

/**
 * Adds [message] to the family chat ("/msg/<family>") with the server's time, and notifies the
 * family with a message push. [done] learns whether the write succeeded.
 */
fun Context.send(message: Message, done: ((Boolean) -> Unit)? = null) {
    val kgl = getKglFromContext()
    DatabaseSelector.getReference2().child("/msg/" + kgl.familyKey).push().setValue(
        mapOf("id" to message.id, "message" to message.message, "timestamp" to ServerValue.TIMESTAMP,
            "downloadUrl" to message.downloadUrl)
    ) { error, _ -> done?.invoke(error == null) }
    PushNotification(Pushable.MESSAGE, message.message).send()
}
