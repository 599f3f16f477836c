/*
 * Binds sup_rating by casting its root to LinearLayout and looking up the text, the stars, the
 * rate button and the card by id. inflate() inflates detached, attaches to the parent only on
 * request, then passes the view to bind().
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import app.geoloc.R

/** View binding of layout sup_rating: the request to rate the chat. */
class RatingBinding private constructor(
    val root: LinearLayout,
    val text: TextView,
    val stars: RatingBar,
    val rate: Button,
    val card: LinearLayout
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): RatingBinding {
            // Inflating without attaching gives back the layout root itself, as bind() expects.
            val view = inflater.inflate(R.layout.sup_rating, parent, false)
            // A null parent means nothing is attached, whatever attachToParent says.
            if (attachToParent) parent?.addView(view)
            return bind(view)
        }

        @JvmStatic
        fun bind(view: View): RatingBinding {
            // Fails with ClassCastException if the root is not a LinearLayout.
            val root = view as LinearLayout
            // Arguments follow the constructor order: text, stars, rate, then card.
            return RatingBinding(
            root,
            root.findViewById(R.id.text),
            root.findViewById(R.id.stars),
            root.findViewById(R.id.rate),
            root.findViewById(R.id.card)
            )
        }
    }
}
