// Stands in for the server's callable "cleaner3": deletes the photos a family sent in its chat.
package com.google.firebase.functions.server

import com.google.android.gms.tasks.Tasks
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.storage.FirebaseStorage

/**
 * Gets {famkey} from AccountDeletionActivity and PrivacyActivity. Deletes the family's chat
 * pictures (chat/<key>/ in the default bucket, where ImageUploader puts them) and answers
 * {status: 200, count: photos deleted}.
 */
class Cleaner3 : FirebaseFunctions.Handler {
    override fun call(data: Any?): Any? {
        val famKey = (data as? Map<*, *>)?.get("famkey") as? String
        if (famKey.isNullOrEmpty())
            throw FirebaseFunctionsException("no family", FirebaseFunctionsException.Code.INVALID_ARGUMENT, null)
        val folder = FirebaseStorage.getInstance().reference.child("chat").child(famKey)
        return folder.listAll().continueWithTask { list ->
            val items = list.result.items
            Tasks.whenAll(items.map { it.delete() }).continueWith { mapOf("status" to 200, "count" to items.size) }
        }
    }
}
