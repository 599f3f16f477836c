// Stands in for the server's callable "support": a support request is recorded in the database.
package com.google.firebase.functions.server

import com.google.android.gms.tasks.Tasks
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Takes the support form (SupportActivity): "email", "name", "message" (the text with the device
 * details), "famkey" and "ver". Stores it with the server's time under "/support/<push id>" of the
 * default database and answers with that id. A blank e-mail or message is refused with
 * INVALID_ARGUMENT.
 */
class Support : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any? {
        val request = data as? Map<*, *> ?: emptyMap<String, Any?>()
        val email = request["email"] as? String
        val message = request["message"] as? String
        if (email.isNullOrBlank() || message.isNullOrBlank()) {
            throw FirebaseFunctionsException("E-mail and message are required", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null)
        }
        val ref = FirebaseDatabase.getInstance().reference.child("support").push()
        val record = mapOf(
            "email" to email, "name" to request["name"], "message" to message,
            "famkey" to request["famkey"], "ver" to request["ver"], "time" to ServerValue.TIMESTAMP
        )
        return ref.setValue(record).onSuccessTask { Tasks.forResult(mapOf("id" to ref.key)) }
    }
}
