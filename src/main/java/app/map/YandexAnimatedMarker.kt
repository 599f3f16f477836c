/*
 * Drives a MapKit placemark, its accuracy circle and an optional label through the same
 * AnimatedMarkerControl calls as the Google Maps version. Positions are converted to MapKit
 * points, and the circle's geometry is replaced with a new Circle on each change. setAccuracy
 * stores the radius that baseValue reports and then draws through setPulse. bounce animates icon
 * anchors in two phases on one animator, guarded by the animating flag.
 */
package app.map

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.PointF
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.geometry.Circle
import com.yandex.mapkit.map.CircleMapObject
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.runtime.image.ImageProvider

class YandexAnimatedMarker(
    private val marker: PlacemarkMapObject,
    private val circle: CircleMapObject,
    private val label: PlacemarkMapObject?
) : AnimatedMarkerControl {
    private var animating = false
    /**
     * Last value given to setAccuracy; setPulse redraws the circle without changing what
     * baseValue returns.
     */
    private var radius: Double = circle.geometry.radius.toDouble()

    override fun setPosition(value: LatLng) {
        val yMarker = value.toPoint()
        marker.setGeometry(yMarker)
        // The new circle keeps the drawn radius, which after setPulse may differ from baseValue.
        circle.geometry = Circle(yMarker, circle.geometry.radius)
        // A hidden label is not moved here; setSignificantIssue(true) snaps it to the marker first.
        if (isLabelVisible()) {
            label?.geometry = yMarker
        }
    }

    override fun setPulse(radius: Double) {
        try {
            // A radius of 0.0 is drawn as 1, and any exception from building or setting the circle
            // is dropped. So setAccuracy(0f) draws 1 while baseValue stays 0.0.
            circle.geometry = Circle(
                circle.geometry.center,
                if (radius == 0.0) 1f else radius.toFloat()
            )
        } catch (ignored: Exception) {
        }
    }

    override fun setAccuracy(accuracy: Float) {
        radius = accuracy.toDouble()
        setPulse(radius)
    }

    override fun setIconBitmap(bitmap: Bitmap) {
        marker.setIcon(ImageProvider.fromBitmap(bitmap))
        // Resets the anchor to bottom centre, which is where bounce starts and ends.
        marker.setIconStyle(IconStyle()
            .apply { anchor = PointF(.5f, 1f) })
    }

    override val id: String
        get() = marker.userData as String

    override fun bounce() {
        // Further calls are ignored until the second phase ends and clears animating.
        if (animating) return
        animating = true
        val animator = ValueAnimator()
        animator.duration = 500
        animator.interpolator = DecelerateInterpolator()
        animator.setIntValues(0)
        animator.addUpdateListener {
            // Each frame sets a new IconStyle. Over 500 ms the marker anchor y rises from 1.0 to
            // 1.5 and the label's from 2.9 to 4.35, lifting both icons.
            marker.setIconStyle(IconStyle()
                .apply { anchor = PointF(.5f, 1f + it.animatedFraction / 2f) })
            label?.setIconStyle(IconStyle()
                .apply { anchor = PointF(.5f, 2.9f + 2.9f * it.animatedFraction / 2f) })
        }

        animator.addListener(object : Animator.AnimatorListener {
            // Set once the lift phase ends; the next end finishes the bounce.
            var flag = false

            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                if (flag) {
                    animating = false
                    return
                }
                flag = true
                // The same animator is restarted with bounce easing and 1000 ms, so its next end
                // takes the flag branch.
                val valueAnimator = animation as ValueAnimator
                valueAnimator.interpolator = BounceInterpolator()
                valueAnimator.duration = 1000
                valueAnimator.addUpdateListener {
                    // The drop phase mirrors the lift: the marker anchor goes from 1.5 back to 1.0
                    // and the label's from 4.35 back to 2.9.
                    marker.setIconStyle(IconStyle()
                        .apply { anchor = PointF(.5f, 1.5f - it.animatedFraction / 2f) })
                    label?.setIconStyle(IconStyle()
                        .apply { anchor = PointF(.5f, 2.9f + 2.9f * (1 - it.animatedFraction) / 2f) })
                }

                valueAnimator.start()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animator.start()
    }

    override val isVisible: Boolean
        get() = marker.isVisible

    override val baseValue: Double
        get() = radius

    override fun setSignificantIssue(visible: Boolean) {
        if (visible) {
            label?.geometry = marker.geometry
        }
        label?.isVisible = visible
    }

    fun isLabelVisible(): Boolean {
        return label?.isVisible ?: false
    }

    override fun remove() {
        marker.removeMapObject()
        circle.removeMapObject()
        label?.removeMapObject()
    }

    override fun setOpacity(opacity: Float) {
        // Only the marker's opacity changes; the circle and label keep theirs.
        marker.setOpacity(opacity)
    }

    /**
     * The label is left as is; setSignificantIssue controls it.
     */
    override fun setVisible(visible: Boolean) {
        marker.isVisible = visible
        circle.isVisible = visible
    }

    override fun setZIndex(zIndex: Float) {
        // The circle's z-index is left unchanged.
        marker.zIndex = zIndex
        label?.zIndex = zIndex
    }
}
