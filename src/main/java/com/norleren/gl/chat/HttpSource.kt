package com.norleren.gl.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import java.net.URL
import kotlin.concurrent.thread

/** A picture at a web address, downloaded on a background thread. */
class HttpSource(private val url: String, private val context: Context) : ImageSource {
    override fun load(callback: (Drawable) -> Unit) {
        thread {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) } ?: return@thread
                callback(BitmapDrawable(context.resources, bitmap))
            } catch (e: Exception) {
                Log.w("HttpSource", e)
            }
        }
    }
}
