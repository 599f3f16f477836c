package com.norleren.gl

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.database.Callback
import app.support.getCurrentGlApp
import com.google.firebase.database.b_2

class ForegroundListener(private val reference: b_2,
                         private val callback: Callback
) : LifecycleObserver {
    private var listening = false


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onBackground() {
        if (listening) {
            reference.r(callback)
            listening = false
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onForeground() {
        if (!listening) {
            reference.d(callback)
            listening = true
        }
    }

    fun register() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(this)

        val device = getCurrentGlApp()!!
        if (!device.isBackground) {
            onForeground()
        } else {
            // In the background the data is read once instead of listening
            val dataSnapshot = reference.i()
            dataSnapshot.addOnSuccessListener { t -> callback.onDataChange(t) }
        }
    }
}
