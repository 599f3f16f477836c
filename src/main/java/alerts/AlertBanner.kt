/*
 * Builds a coloured strip with an icon and two text lines and adds it to the top of an activity's
 * decor view. The setters only record options. show() reads them, removes any banner already there
 * and attaches the new one. The banner is marked with a fixed tag, and its hide listener is stored
 * in a companion map keyed by the banner view. That tag and map are how dismiss() finds the banner
 * and runs its listener, whether dismiss() is called directly, by a tap or swipe, or by the next
 * show().
 */
package alerts

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Vibrator
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.support.vibrateShort

/**
 * A banner dropped over the top of an activity's window: an icon, a title and a text on a
 * coloured strip. One banner per activity; a new one replaces the old.
 */
class AlertBanner private constructor(private val activity: Activity) {

    /**
     * Zero means no image, but show() still adds the empty 32dp ImageView, so the text keeps the
     * same offset.
     */
    private var iconRes = 0
    private var title: String? = null
    private var text: String? = null
    private var dismissible = false
    private var backgroundColor = Color.DKGRAY
    private var onClick: ((View) -> Unit)? = null
    private var onHide: (() -> Unit)? = null
    private var iconPulse = false
    private var vibration = false
    private var swipeToDismiss = false

    /**
     * Each setter stores one value and returns this banner so calls can be chained; nothing is
     * drawn until show().
     */
    fun setIcon(resId: Int) = apply { iconRes = resId }
    fun setTitle(title: String) = apply { this.title = title }
    fun setText(text: String) = apply { this.text = text }
    fun setDismissible(dismissible: Boolean) = apply { this.dismissible = dismissible }
    fun setBackgroundColor(color: Int) = apply { backgroundColor = color }
    fun setOnClickListener(listener: (View) -> Unit) = apply { onClick = listener }
    fun setOnHideListener(listener: () -> Unit) = apply { onHide = listener }
    fun enableIconPulse(enable: Boolean) = apply { iconPulse = enable }
    fun enableVibration(enable: Boolean) = apply { vibration = enable }
    /**
     * Takes no argument, so swipe dismissal can be switched on but never off again.
     */
    fun enableSwipeToDismiss() = apply { swipeToDismiss = true }

    fun show() {
        // When the decor view is not a ViewGroup, show() returns before anything happens, so an
        // existing banner stays.
        val root = activity.window.decorView as? ViewGroup ?: return
        // Must come before the add: it removes the previous banner and runs its hide listener.
        // Otherwise two views would carry the tag and dismiss() would find only one of them.
        dismiss(activity)
        val density = activity.resources.displayMetrics.density
        // The padding unit is 16dp in pixels. At density 2.0 it is 32px, which gives 64px on top
        // and 32px on the other sides.
        val pad = (16 * density).toInt()
        val banner = LinearLayout(activity).apply {
            // dismiss() finds the banner by this tag alone.
            tag = TAG
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Inside apply this resolves to the layout's own View.setBackgroundColor, not the
            // builder setter of the same name. The argument is the builder's stored colour.
            setBackgroundColor(backgroundColor)
            setPadding(pad, pad * 2, pad, pad)
        }
        val icon = ImageView(activity).apply { if (iconRes != 0) setImageResource(iconRes) }
        banner.addView(icon, LinearLayout.LayoutParams((32 * density).toInt(), (32 * density).toInt()))
        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, 0, 0, 0)
            addView(TextView(activity).apply { text = title; setTextColor(Color.WHITE); textSize = 16f })
            // The qualifier is needed because the TextView's own text property would shadow the
            // builder's field.
            addView(TextView(activity).apply { text = this@AlertBanner.text; setTextColor(Color.WHITE); textSize = 14f })
        }
        // Zero width with weight 1 gives the text column whatever width remains after the icon.
        banner.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Stored only when a listener was set, so dismiss() finds no entry and runs nothing
        // otherwise.
        onHide?.let { hideListeners[banner] = it }
        // The caller's click handler runs first, then the banner closes if it was made
        // dismissible.
        banner.setOnClickListener { v ->
            onClick?.invoke(v)
            if (dismissible) dismiss(activity)
        }
        if (swipeToDismiss) {
            // Each banner has its own downY, captured by its touch listener.
            var downY = 0f
            banner.setOnTouchListener { v, e ->
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> downY = e.rawY
                    // An upward swipe longer than a third of the banner's height dismisses it. For
                    // example, with a height of 300 the limit is 100; down at rawY 400 and up at
                    // 290 gives 110, so the banner is removed.
                    MotionEvent.ACTION_UP -> if (downY - e.rawY > v.height / 3) {
                        dismiss(activity)
                        // Consuming this up event stops the same gesture from also counting as a
                        // click. Every other event returns false, so normal click handling still
                        // runs.
                        return@setOnTouchListener true
                    }
                }
                false
            }
        }
        // The banner is full width and as tall as its content, pinned to the top of the decor
        // view.
        root.addView(banner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        if (iconPulse) {
            // The icon's alpha fades from 1 to 0.3 and back over 800ms per leg, repeating until
            // the animator is stopped.
            ObjectAnimator.ofFloat(icon, View.ALPHA, 1f, 0.3f).apply {
                duration = 800
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                start()
            }
        }
        // One short vibration on show, only if enabled and the vibrator service is available.
        if (vibration) {
            (activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrateShort()
        }
    }

    companion object {
        private const val TAG = "alert_banner"
        /**
         * Keys are held weakly, so an entry is dropped once its banner view is no longer strongly
         * referenced elsewhere.
         */
        private val hideListeners = java.util.WeakHashMap<View, () -> Unit>()

        /**
         * The constructor is private, so this is the only way to start a banner.
         */
        fun create(activity: Activity): AlertBanner = AlertBanner(activity)

        /** Removes the activity's banner, if one is shown, and runs its hide listener. */
        fun dismiss(activity: Activity) {
            val root = activity.window.decorView as? ViewGroup ?: return
            // With no tagged view there is nothing to remove and no listener runs.
            val banner = root.findViewWithTag<View>(TAG) ?: return
            root.removeView(banner)
            // remove() hands back the listener and deletes it in one step, so each hide listener
            // runs at most once.
            hideListeners.remove(banner)?.invoke()
        }
    }
}
