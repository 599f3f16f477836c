/*
 * Binds sup_self_message by casting its root to LinearLayout and looking up the same five ids as
 * the reply binding: replyed, content, message, pic and date. inflate() creates the layout
 * detached, adds it to the parent when asked, and hands it to bind().
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.geoloc.R

/** View binding of layout sup_self_message: a message from support. */
class SelfMessageBinding private constructor(
    val root: LinearLayout,
    val replyed: LinearLayout,
    val content: TextView,
    val message: TextView,
    val pic: ImageView,
    val date: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SelfMessageBinding {
            // Inflated detached so the returned view is the layout's own root.
            val view = inflater.inflate(R.layout.sup_self_message, parent, false)
            // Nothing is added when the parent is null.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): SelfMessageBinding {
            // Fails with ClassCastException if the root is not a LinearLayout.
            val root = view as LinearLayout
            return SelfMessageBinding(
            root,
            root.findViewById(R.id.replyed),
            root.findViewById(R.id.content),
            root.findViewById(R.id.message),
            root.findViewById(R.id.pic),
            root.findViewById(R.id.date)
            )
        }
    }
}
