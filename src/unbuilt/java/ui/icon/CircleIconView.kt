/*
 * A list-item icon view that plugs an e_2 image view into CircleBaseIconView by overriding the
 * createImageView factory, with default style evtatiaListItemIconStyle.
 */
package ui.icon

import android.content.Context
import android.util.AttributeSet

import ui.R

class CircleIconView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.evtatiaListItemIconStyle
) : CircleBaseIconView(context, attrs, defStyleAttr) {

    override fun createImageView(): ru.evtatia.sdk.gui.widgetV2.image.e_2 {
        return ru.evtatia.sdk.gui.widgetV2.image.e_2(context)
    }
}
