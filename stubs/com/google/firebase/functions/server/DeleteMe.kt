// Stands in for the server's callable "deleteMe": deletes the caller's account.
package com.google.firebase.functions.server

import app.family.sync.DatabaseSelector
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Called without data as AccountDeletionActivity's last step, before it signs out. The auth
 * stand-in keeps no accounts besides the signed-in one, so what the account leaves on the server
 * here is its record users/<uid>, removed with it; a caller not signed in gets UNAUTHENTICATED.
 */
class DeleteMe : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any? {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
            ?: throw FirebaseFunctionsException("not signed in", FirebaseFunctionsException.Code.UNAUTHENTICATED, null)
        return DatabaseSelector.getReference2().child("users").child(uid).removeValue().continueWith { mapOf("status" to 200) }
    }
}
