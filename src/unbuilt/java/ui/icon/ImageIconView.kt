/*
 * A LeftIconView variant whose createImageView override supplies a b_2 image view, which then
 * receives the left image, badges and enabled state from LeftIconView.
 */
package ui.icon

import android.content.Context
import android.util.AttributeSet

import ui.R

class ImageIconView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.evtatiaListItemIconStyle
) : LeftIconView(context, attrs, defStyleAttr) {

    override fun createImageView(): ru.evtatia.sdk.gui.widgetV2.image.b_2 {
        return ru.evtatia.sdk.gui.widgetV2.image.b_2(context)
    }
}
