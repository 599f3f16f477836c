/*
 * Keeps a Google Maps marker, its accuracy circle and an optional label in step behind
 * AnimatedMarkerControl. setPosition moves all three, but a hidden label stays put until
 * setSignificantIssue(true) snaps it to the marker. setAccuracy records the radius that baseValue
 * returns, while setPulse only redraws the circle. bounce runs one animator in two phases, lifting
 * the icon and then dropping it, and the animating flag drops overlapping calls until the drop
 * ends.
 */
package app.map

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import android.os.Handler
import android.os.Looper
import org.jetbrains.anko.opaque

class AnimatedMarker(
    private val marker: Marker,
    private val circle: Circle,
    private val label: Marker?
) : AnimatedMarkerControl {
    private var animating = false
    /**
     * Last value given to setAccuracy; setPulse changes only the drawn circle.
     */
    private var radius: Double = circle.getRadius()

    override fun setPosition(value: LatLng) {
        marker.setPosition(value)
        circle.setCenter(value)
        if (isLabelVisible()) {
            label?.setPosition(value)
        }
    }

    override fun setPulse(radius: Double) {
        circle.setRadius(radius)
    }

    override fun setAccuracy(accuracy: Float) {
        circle.setRadius(accuracy.toDouble())
        radius = accuracy.toDouble()
    }

    override fun setIconBitmap(bitmap: Bitmap) {
        fun iconUpdate(): Runnable = Runnable {
            try {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
            } catch (ignored: Exception) {
            }
        }

        // Map objects are changed on the main thread. A call already on it updates at once;
        // otherwise the update is posted to the main looper and runs later. Any exception from
        // setIcon is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            iconUpdate().run()
        } else {
            Handler(Looper.getMainLooper()).post(iconUpdate())
        }
    }

    // Throws if the marker has no snippet.
    override val id: String
        get() = marker.snippet!!

    val position: LatLng
        get() = marker.getPosition()

    override fun bounce() {
        // Calls made while a bounce is running do nothing, and animating is cleared only when the
        // second phase ends.
        if (animating) return
        animating = true
        val animator = ValueAnimator()
        animator.duration = 500
        animator.interpolator = DecelerateInterpolator()
        animator.setIntValues(0)
        animator.addUpdateListener {
            // An anchor y above 1 draws the icon higher. Over 500 ms the marker anchor goes from
            // 1.0 to 1.5 and the label's from 2.9 to 4.35.
            marker.setAnchor(.5f, 1f + it.animatedFraction / 2f)
            label?.setAnchor(.5f, 2.9f + 2.9f * it.animatedFraction / 2f)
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
                // The same animator is restarted for the drop phase, so this listener sees its end
                // again and takes the flag branch.
                val valueAnimator = animation as ValueAnimator
                valueAnimator.interpolator = BounceInterpolator()
                valueAnimator.duration = 1000
                valueAnimator.addUpdateListener {
                    // Over 1000 ms the marker anchor returns from 1.5 to 1.0 and the label's from
                    // 4.35 to 2.9, with bounce easing.
                    marker.setAnchor(.5f, 1.5f - it.animatedFraction / 2f)
                    label?.setAnchor(.5f, 2.9f + 2.9f * (1 - it.animatedFraction) / 2f)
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
        get() = marker.isVisible()

    override val baseValue: Double
        get() = radius

    override fun setSignificantIssue(visible: Boolean) {
        if (visible) {
            label?.setPosition(position)
        }
        label?.setVisible(visible)
    }

    fun isLabelVisible(): Boolean {
        return label?.isVisible() ?: false
    }

    override fun remove() {
        marker.remove()
        circle.remove()
        label?.remove()
    }

    override fun setOpacity(opacity: Float) {
        marker.setAlpha(opacity)
        // Only an opacity of exactly 1f gives the circle its opaque fill. Any other value, such as
        // 0.99f, sets fill color 0, which is transparent.
        circle.setFillColor(if (opacity == 1f) 0x005EF7.opaque else 0)
    }

    override fun setVisible(visible: Boolean) {
        // The label is left as is; setSignificantIssue controls it.
        marker.setVisible(visible)
        circle.setVisible(visible)
    }

    override fun setZIndex(zIndex: Float) {
        marker.setZIndex(zIndex)
        label?.setZIndex(zIndex)
    }
}
