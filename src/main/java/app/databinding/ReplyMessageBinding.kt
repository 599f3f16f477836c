/*
 * Binds sup_reply_message by casting its root to LinearLayout and looking up five child views by
 * id: the replyed block, content, message, pic and date. inflate() inflates detached, attaches to
 * the parent only on request, and passes the view to bind().
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.geoloc.R

/** View binding of layout sup_reply_message: a message the user sent. */
class ReplyMessageBinding private constructor(
    val root: LinearLayout,
    val replyed: LinearLayout,
    val content: TextView,
    val message: TextView,
    val pic: ImageView,
    val date: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ReplyMessageBinding {
            // Detached inflation returns the layout root, not the parent, so the cast in bind()
            // applies to this layout.
            val view = inflater.inflate(R.layout.sup_reply_message, parent, false)
            // A null parent leaves the view unattached.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): ReplyMessageBinding {
            // Fails with ClassCastException if the root is not a LinearLayout.
            val root = view as LinearLayout
            return ReplyMessageBinding(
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
