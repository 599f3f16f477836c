package com.norleren.gl.chat

import android.graphics.drawable.Drawable

/** Where a chat picture comes from; [load] hands the picture over once it is available. */
interface ImageSource {
    fun load(callback: (Drawable) -> Unit)
}
