/*
 * Adapts a BaseMapActivity into a Drawable callback that ignores the drawable and just calls
 * refreshPhoto.
 */
package com.norleren.gl.view.acivity

import android.graphics.drawable.Drawable
import app.family.BaseMapActivity

class ShowPhotoCallback(val activity: BaseMapActivity): (Drawable) -> Unit {
    override fun invoke(drawable: Drawable) {
        activity.refreshPhoto()
    }
}
