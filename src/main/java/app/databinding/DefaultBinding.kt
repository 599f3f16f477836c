/*
 * Binds sup_default, which has no child views to look up. inflate() builds the layout detached and
 * adds it to the parent only when asked, and bind() just casts the root.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.geoloc.R

/** View binding of layout sup_default: an empty row for a message of unknown kind. */
class DefaultBinding private constructor(
    val root: FrameLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DefaultBinding {
            // Inflated without attaching so the returned view is this layout's root, not the
            // parent.
            val view = inflater.inflate(R.layout.sup_default, parent, false)
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): DefaultBinding {
            // Throws ClassCastException when the layout's root is not a FrameLayout.
            val root = view as FrameLayout
            return DefaultBinding(
            root
            )
        }
    }
}
