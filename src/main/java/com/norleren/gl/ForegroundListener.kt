/*
 * Keeps a Firebase value listener on one database reference attached only while the whole process
 * is in the foreground, removing it on the process ON_STOP and adding it back on ON_START. The
 * listening flag keeps the callback from being added twice or removed when not attached. register
 * hooks into ProcessLifecycleOwner; in the background it delivers a single read to the same
 * callback instead.
 */
package com.norleren.gl

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.support.getCurrentGlApp
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

class ForegroundListener(private val reference: DatabaseReference,
                         private val callback: ValueEventListener
) : LifecycleObserver {
    private var listening = false


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onBackground() {
        if (listening) {
            reference.removeEventListener(callback)
            listening = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onForeground() {
        if (!listening) {
            reference.addValueEventListener(callback)
            listening = true
        }
    }

    fun register() {
        // Adding an observer to a lifecycle already started replays ON_START, so onForeground
        // below may find listening already true.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        val device = getCurrentGlApp()!!
        if (!device.isBackground) {
            onForeground()
        } else {
            // In the background the data is read once instead of listening
            reference.get().addOnSuccessListener { snapshot -> callback.onDataChange(snapshot) }
        }
    }
}
