package app.support

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

/**
 * Hands one result (or null when cancelled) to the callback, then detaches
 * itself from the reference and stops keeping it synced.
 */
class SingleShotListener(
    private val callback: (DataSnapshot?) -> Unit,
    private val reference: Query
) : ValueEventListener {
    /**
     * A cancellation reaches the callback as null, so callers must handle null as well as a
     * snapshot.
     */
    override fun onCancelled(
        error: DatabaseError
    ) {
        callback(null)
        reference.removeEventListener(this)
        reference.keepSynced(false)
    }

    override fun onDataChange(
        dataSnapshot: DataSnapshot
    ) {
        callback(dataSnapshot)
        reference.removeEventListener(this)
        reference.keepSynced(false)
    }
}
