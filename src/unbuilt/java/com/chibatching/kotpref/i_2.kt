/*
 * Holds the context that a returns; a throws IllegalStateException until b has been called.
 */
package com.chibatching.kotpref

import android.content.Context

object i_2 : a_2 {
    private var applicationContext: Context? = null

    override fun a(): Context {
        return applicationContext ?: throw IllegalStateException("Kotpref has not been initialized.")
    }

    fun b(context: Context) {
        // The application context is stored, not the context passed in, so an activity given to b
        // is not retained.
        this.applicationContext = context.applicationContext
    }
}
