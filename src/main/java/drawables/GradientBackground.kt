package drawables

import android.graphics.drawable.GradientDrawable

/**
 * The screens' background: a light top-to-bottom gradient.
 */
class GradientBackground : GradientDrawable(
    Orientation.TOP_BOTTOM,
    intArrayOf(0xFFFFFFFF.toInt(), 0xFFE3F2FD.toInt())
)
