/*
 * Binds sup_card by casting its root to FrameLayout and looking up the RatingBar by id. inflate()
 * builds the layout detached, optionally adds it to the parent, then hands the view to bind().
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RatingBar
import app.geoloc.R

/** View binding of layout sup_card: the card asking for a store review. */
class CardBinding private constructor(
    val root: FrameLayout,
    val stars: RatingBar
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CardBinding {
            // Inflating with false returns the layout's own root rather than the parent, which is
            // what bind() casts.
            val view = inflater.inflate(R.layout.sup_card, parent, false)
            // With a null parent the view is left unattached even when attachToParent is true.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): CardBinding {
            // Throws ClassCastException if the layout's root is not a FrameLayout.
            val root = view as FrameLayout
            return CardBinding(
            root,
            root.findViewById(R.id.stars)
            )
        }
    }
}
