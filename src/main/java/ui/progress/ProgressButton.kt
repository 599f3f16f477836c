/*
 * Declares the contract for a button that can replace its normal look with a spinning progress
 * bar. It covers drawing hooks, starting and stopping loading, view setters, and helpers for
 * corners and the spinner. It extends Drawable.Callback, so drawables it owns can ask it to
 * redraw. It also extends LifecycleObserver, so it can be registered with a lifecycle.
 * ProgressButtonHelper gives a button empty show and hide callbacks.
 */
package ui.progress

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.lifecycle.LifecycleObserver

interface ProgressButton : Drawable.Callback, LifecycleObserver {

    // --- Attributes ---

    val context: Context

    var drawableBackground: Drawable?
    var spinningBarColor: Int
    var spinningBarWidth: Float
    var paddingProgress: Float

    val finalWidth: Int
    val finalHeight: Int

    // --- Drawing ---

    fun drawBackground(canvas: Canvas)
    fun invalidate()
    fun drawSpinningBar(canvas: Canvas)

    // --- Lifecycle ---

    fun setOnShowCallback(callback: () -> Unit)
    fun setOnHideCallback(callback: () -> Unit)
    fun startLoading()
    fun stopLoading()

    // --- View ---

    fun setBackground(background: Drawable?)
    fun setClickable(clickable: Boolean)
    fun setCompoundDrawables(
        left: Drawable?,
        top: Drawable?,
        right: Drawable?,
        bottom: Drawable?
    )

    // --- Internal Helpers ---

    fun revertToInitial()
    fun resetState()
    fun showSpinner()
    fun hideSpinner()
    fun setFinalCorner(corner: Float)
    fun setInitialCorner(corner: Float)
    fun startSpinning()
    fun stopSpinning()

    /**
     * Each helper passes an empty lambda to the matching setter on the given button, so the show
     * or hide callback it installs does nothing when invoked.
     */
    object ProgressButtonHelper {

        fun applyShowDefaults(progressButton: ProgressButton) {
            progressButton.setOnShowCallback {
                // No-op by default
            }
        }

        fun applyHideDefaults(progressButton: ProgressButton) {
            progressButton.setOnHideCallback {
                // No-op by default
            }
        }
    }

}
