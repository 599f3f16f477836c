/*
 * Image widget whose only change is building its image drawable as a g_2 from its own context.
 */
package app.image2

import android.content.Context
import android.util.AttributeSet
import ru.evtatia.sdk.gui.widgetV2.image.g_2

internal class ImageWidget constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BaseImageWidget(context, attrs, defStyleAttr) {

    override fun createImageDrawable(): g_2 {
        return g_2(context)
    }
}
