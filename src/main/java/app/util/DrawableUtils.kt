/*
 * Finds a LifecycleOwner behind theme wrappers, and reduces a view background drawable to a
 * GradientDrawable or throws.
 */
package app.util

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.ContextThemeWrapper

import androidx.appcompat.view.ContextThemeWrapper as AppCompatContextThemeWrapper
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 添加页面生命周期
 */
fun Context.addLifecycleObserver(observer: LifecycleObserver) {
    // Unwraps through baseContext until an owner is found. Both wrapper classes are checked
    // because the AppCompat one does not extend the platform one, and any other context adds
    // nothing.
    if (this is LifecycleOwner) lifecycle.addObserver(observer)
    else when (this) {
        is AppCompatContextThemeWrapper -> baseContext.addLifecycleObserver(observer)
        is ContextThemeWrapper -> baseContext.addLifecycleObserver(observer)
    }
}

/**
 * A ColorDrawable yields a new GradientDrawable with its color. Inset and layer drawables recurse
 * into their inner or bottom layer, a ripple takes its first layer, and a state list passes only
 * when its current state is a gradient.
 */
fun toGradientDrawable(drawable: Drawable): GradientDrawable = when (drawable) {
    is GradientDrawable -> drawable
    is ColorDrawable -> GradientDrawable().apply { setColor(drawable.color) }
    is InsetDrawable -> toGradientDrawable((drawable.drawable ?: throw RuntimeException("Error reading background... Use a shape or a color in xml!")).run {
        if (this is RippleDrawable) getDrawable(0) else this
    })

    is StateListDrawable -> drawable.current as? GradientDrawable ?: throw RuntimeException("Error reading background... Use a shape or a color in xml!")
    is LayerDrawable -> toGradientDrawable(drawable.getDrawable(0))
    else -> throw RuntimeException("Error reading background... Use a shape or a color in xml!")
}
