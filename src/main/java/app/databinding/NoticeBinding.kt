/*
 * Binds sup_notice by casting its root to FrameLayout and looking up its one TextView by id.
 * inflate() creates the layout detached and adds it to the parent when asked, before bind() does
 * the lookups.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.geoloc.R

/** View binding of layout sup_notice: a notice line such as an agent joining. */
class NoticeBinding private constructor(
    val root: FrameLayout,
    val text: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): NoticeBinding {
            // Detached inflation returns the layout's own root, which bind() then casts.
            val view = inflater.inflate(R.layout.sup_notice, parent, false)
            // Nothing is attached when the parent is null.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): NoticeBinding {
            // Fails with ClassCastException if the root is not a FrameLayout.
            val root = view as FrameLayout
            return NoticeBinding(
            root,
            root.findViewById(R.id.text)
            )
        }
    }
}
