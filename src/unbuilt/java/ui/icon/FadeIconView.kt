/*
 * A LeftIconView variant whose factory returns an IconVectorFadeView, so the left image, badges
 * and enabled state that LeftIconView forwards all reach that view.
 */
package ui.icon

import android.content.Context
import android.util.AttributeSet

import ru.evtatia.sdk.gui.widgetV2.image.IconVectorFadeView
import ui.R

class FadeIconView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.evtatiaListItemIconStyle
) : LeftIconView(context, attrs, defStyleAttr) {

    override fun createImageView(): IconVectorFadeView {
        return IconVectorFadeView(context)
    }
}
