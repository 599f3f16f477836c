/*
 * Handles an inline reply typed into a notification: it sends the reply text as a chat message and
 * dismisses the notification once the send succeeds.
 */
package com.norleren.gl.service

import android.app.IntentService
import android.content.Intent
import android.widget.Toast
import androidx.core.app.RemoteInput
import com.norleren.gl.chat.Message
import com.norleren.gl.chat.send
import org.jetbrains.anko.notificationManager

class DirectAnswerService : IntentService("DirectAnswerService") {
    override fun onHandleIntent(intent: Intent?) {
        val remoteInput = RemoteInput.getResultsFromIntent(intent)
        // the result key is the notification id
        val key = remoteInput?.keySet()?.firstOrNull()
        // With no results or no key, the id falls back to 0.
        val id = key?.toInt() ?: 0
        val message = remoteInput?.getCharSequence(key)
        if (message != null) {
            send(Message(message.toString())) { success ->
                if (success) {
                    notificationManager.cancel(id)
                } else {
                    // On failure the notification is left in place.
                    Toast.makeText(this, "Message wasn't sent", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // No text under the key just dismisses the notification.
            notificationManager.cancel(id)
        }
    }
}
