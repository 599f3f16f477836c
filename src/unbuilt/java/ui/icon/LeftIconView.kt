/*
 * A list-item icon view that hosts one swappable image view inside the iconContainer frame and
 * forwards the image, both badges and the enabled state to it. After inflation, onViewInflated
 * builds that view through the overridable createImageView factory and adds it to the container,
 * so subclasses change the image type only by overriding the factory. Every property setter and
 * setEnabled touch leftImageView, so they must not run before onViewInflated has assigned it.
 */
package ui.icon

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout

import ru.evtatia.sdk.gui.widgetV2.list.item_icon.ItemIconView
import ui.R
import ui.extensions.getDrawableCompat
import ui.extensions.setVisible
import ui.image.LeftImageHolder

open class LeftIconView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.evtatiaListItemIconStyle
) : ItemIconView(context, attrs, defStyleAttr), LeftImageHolder {

    /**
     * Looked up with findViewById on every access rather than cached.
     */
    private val iconContainer: FrameLayout
        get() = findViewById(R.id.iconContainer)
    private lateinit var leftImageView: ru.evtatia.sdk.gui.widgetV2.image.a_2

    open fun createImageView(): ru.evtatia.sdk.gui.widgetV2.image.a_2 {
        return ru.evtatia.sdk.gui.widgetV2.image.c_2(context)
    }

    override var leftImage: Drawable?
        get() = leftImageView.image
        set(value) {
            // A null image hides the whole container, and any non-null image shows it.
            iconContainer.setVisible(value != null)
            leftImageView.image = value
        }

    override var badge: Drawable? = null
        set(value) {
            field = value
            leftImageView.badge = value
        }

    var notifyBadge: Drawable? = null
        set(value) {
            field = value
            leftImageView.notifyBadge = value
        }

    override fun onViewInflated() {
        super.onViewInflated()

        leftImageView = createImageView()
        iconContainer.addView(leftImageView)
    }

    // Reads the left image and both badges from the styled attributes
    override fun d(array: TypedArray) {
        leftImage = array.getDrawableCompat(context, R.styleable.LeftIconView_leftImage)
        badge = array.getDrawableCompat(context, R.styleable.LeftIconView_badge)
        notifyBadge = array.getDrawableCompat(context, R.styleable.LeftIconView_notifyBadge)
        // This class applies its own three attributes before the base class handles the rest of
        // the array.
        super.d(array)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        leftImageView.isEnabled = enabled
    }
}
