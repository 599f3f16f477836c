package app.support

import com.google.firebase.database.a_2
import com.google.firebase.database.h_2
import database.DbError
import database.ValueListener

/**
 * Hands one result (or null when cancelled) to the callback, then detaches
 * itself from the reference and stops keeping it synced.
 */
class SingleShotListener(
    private val callback: (a_2?) -> Unit,
    private val reference: h_2
) : ValueListener {
    /**
     * A cancellation reaches the callback as null, so callers must handle null as well as a
     * snapshot.
     */
    override fun onCancelled(
        error: DbError
    ) {
        callback(null)
        reference.r(this)
        reference.m(false)
    }

    override fun onDataChange(
        dataSnapshot: a_2
    ) {
        callback(dataSnapshot)
        reference.r(this)
        reference.m(false)
    }
}
