/*
 * Binds sup_uri_item by casting its root to FrameLayout and looking up its ImageView by id.
 * inflate() inflates detached, attaches to the parent only when asked, and then calls bind().
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.geoloc.R

/** View binding of layout sup_uri_item: an attachment waiting to be sent. */
class UriItemBinding private constructor(
    val root: FrameLayout,
    val imageView: ImageView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): UriItemBinding {
            // Inflating without attaching returns this layout's root, which bind() needs.
            val view = inflater.inflate(R.layout.sup_uri_item, parent, false)
            // No attachment happens with a null parent.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): UriItemBinding {
            // Fails with ClassCastException if the root is not a FrameLayout.
            val root = view as FrameLayout
            return UriItemBinding(
            root,
            root.findViewById(R.id.imageView)
            )
        }
    }
}
