/*
 * Compound view showing one tariff's name, full price and per-minute price from the tariff_die
 * layout, with a highlighted look and a click callback. The constructor inflates the layout into
 * itself and caches the child views, so the setters and highlight all work on those children. bind
 * fills all three texts in one call.
 */
package com.norleren.gl.view.dialogs

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.geoloc.R

class TariffDieView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    private val packNameView: TextView
    private val packFullView: TextView
    private val packPriceView: TextView
    private val arrowView: ImageView
    private val parentLayout: ConstraintLayout

    init {
        // attachToRoot is true, so the layout's views become children of this view and the lookups
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.tariff_die, this, true)
        packNameView = findViewById(R.id.pack_name)
        packFullView = findViewById(R.id.pack_full)
        packPriceView = findViewById(R.id.pack_price)
        arrowView = findViewById(R.id.arrow)
        parentLayout = findViewById(R.id.parent)
    }

    /**
     * Swaps the background drawable and turns every text and the arrow's tint white.
     */
    fun highlight() {
        parentLayout.setBackgroundResource(R.drawable.pop_minute_shape)
        packPriceView.setTextColor(Color.parseColor("#FFFFFF"))
        packFullView.setTextColor(Color.parseColor("#FFFFFF"))
        packNameView.setTextColor(Color.parseColor("#FFFFFF"))
        arrowView.setColorFilter(Color.parseColor("#FFFFFF"))
    }


    fun setProductName(name: String) {
        packNameView.text = name
    }

    fun setProductPrice(price: String) {
        // The full price goes to the pack_full view, not pack_price.
        packFullView.text = price
    }

    fun setMinutePrice(price: String) {
        packPriceView.text = price
    }

    fun bind(name: String, price: String, pricePerMin: String) {
        setProductName(name)
        setProductPrice(price)
        setMinutePrice(pricePerMin)
    }

    /**
     * Clicks anywhere on this view run the listener.
     */
    fun setClickListener(listener: () -> Unit) {
        this.setOnClickListener {
            listener()
        }
    }
}
