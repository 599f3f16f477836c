/*
 * Binds sup_main by casting its root to LinearLayout and looking up the toolbar, list, progress
 * bar, error text and retry button by id. inflate() creates the layout without attaching it, adds
 * it to the parent if asked, and then bind() performs the lookups in constructor order.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.geoloc.R

/** View binding of layout sup_main: the list of the user's support chats. */
class SupMainBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar,
    val recyclerView: RecyclerView,
    val progressBar: ProgressBar,
    val errorText: TextView,
    val retryButton: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SupMainBinding {
            // Detached inflation makes the call return the layout's root rather than the parent,
            // so bind() casts the right view.
            val view = inflater.inflate(R.layout.sup_main, parent, false)
            // With a null parent nothing is attached, even when attachToParent is true.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): SupMainBinding {
            // Fails with ClassCastException if the root is not a LinearLayout.
            val root = view as LinearLayout
            // The lookups must stay in constructor order: toolbar, recyclerView, progressBar,
            // errorText, retryButton.
            return SupMainBinding(
            root,
            root.findViewById(R.id.toolbar),
            root.findViewById(R.id.recyclerView),
            root.findViewById(R.id.progressBar),
            root.findViewById(R.id.errorText),
            root.findViewById(R.id.retryButton)
            )
        }
    }
}
