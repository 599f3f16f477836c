// Stand-in for the anko library (not served here): the members this app calls.
package org.jetbrains.anko

import android.content.Context
import android.view.View

/** Density-independent pixels to pixels, with the display density of this context. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

inline fun View.dip(value: Int): Int = context.dip(value)
