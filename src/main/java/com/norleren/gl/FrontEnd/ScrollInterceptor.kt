/*
 * A horizontal scroll view that limits how far the content may overscroll. A touch scroll allows
 * overscroll up to one page width, which is a third of the screen width. Non-touch scrolls, such
 * as flings, lose that allowance along a decelerating curve as time passes since the last touch
 * scroll, reaching zero after the medium animation time. When rightSelection is set, the scroll
 * range is widened by 64 dp.
 */
package com.norleren.gl.FrontEnd

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.HorizontalScrollView

import org.jetbrains.anko.dip

class ScrollInterceptor @JvmOverloads constructor(ctx: Context, attr: AttributeSet) :
        HorizontalScrollView(ctx, attr) {

    private val segments: Int = 3
    private var lastScrollTime: Long = 0
    private val interpolator = DecelerateInterpolator()
    private val pageWidth = ctx.resources.displayMetrics.widthPixels / segments
    private val animDuration = ctx.resources.getInteger(android.R.integer.config_mediumAnimTime)
    var rightSelection:Boolean = false


    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int,
                              maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean): Boolean {

        var adaptedDeltaX = pageWidth
        val now = AnimationUtils.currentAnimationTimeMillis()

        if (isTouchEvent) {
            lastScrollTime = now
        } else {
            // Example: on a 1080 px screen pageWidth is 360; halfway through the animation time
            // the decelerate curve gives 0.75, leaving 360 - 270 = 90 px of overscroll.
            val timeLapse = now - lastScrollTime
            var factor = interpolator.getInterpolation(minOf(timeLapse / animDuration.toFloat(), 1f))//Make sure the time factor is in [0, 1]
            factor = if (factor > 1) 1F else factor

            adaptedDeltaX -= (pageWidth * factor).toInt()
            if (adaptedDeltaX < 0) adaptedDeltaX = 0
        }
        val add = if (rightSelection) context.dip(64) else 0

        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX + add, scrollRangeY,
                adaptedDeltaX, maxOverScrollY, isTouchEvent)
    }
}
