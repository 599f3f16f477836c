package app.recording

import com.google.firebase.database.DatabaseReference
import com.norleren.gl.ForegroundListener

import com.google.firebase.database.ValueEventListener

/**
 * Registers [listener] on this reference through a [ForegroundListener].
 */
fun DatabaseReference.attachForegroundListener(listener: ValueEventListener) {
    // Creates the ForegroundListener and registers it at once; the instance is not returned.
    ForegroundListener(this, listener).register()
}
