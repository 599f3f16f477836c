package app.family.sync

import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import java.io.Closeable

/** A value listener attached to [query]; close() detaches it. */
class ListenerRegistration(private val listener: ValueEventListener, private val query: Query) : Closeable {
    override fun close() {
        query.removeEventListener(listener)
    }
}
