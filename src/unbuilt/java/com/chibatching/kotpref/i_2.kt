package com.chibatching.kotpref

import android.content.Context

object i_2 : a_2 {
    private var a: Context? = null

    override fun a(): Context {
        return a ?: throw IllegalStateException("Kotpref has not been initialized.")
    }

    fun b(context: Context) {
        this.a = context.applicationContext
    }
}
