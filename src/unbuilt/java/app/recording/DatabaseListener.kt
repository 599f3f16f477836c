package app.recording

import com.google.firebase.database.b_2
import com.norleren.gl.ForegroundListener

import listeners.Callback

/**
 * Registers [listener] on this reference through a [ForegroundListener].
 */
fun b_2.attachForegroundListener(listener: Callback) {
    // Creates the ForegroundListener and registers it at once; the instance is not returned.
    ForegroundListener(this, listener).register()
}
