/*
 * Billing periods, each with a lookup id, a fixed price label and a display name. The name comes
 * from the KGL instance's string resources, or from a hard-coded fallback word when no instance is
 * reachable.
 */
package app.billing3

import app.geoloc.R
import com.norleren.gl.KGL

enum class SubscriptionPeriod {
    MONTH {
        override val id = "month"

        override fun getDisplayName(): String {
            val context = KGL.instanceRef?.get()?.resources
            return context?.getString(R.string.word_month) ?: "месяц"
        }

        override val price = "280 ₽"
    },
    YEAR {
        override val id = "year"

        override fun getDisplayName(): String {
            val context = KGL.instanceRef?.get()?.resources
            return context?.getString(R.string.word_year) ?: "год"
        }

        override val price = "2800 ₽"
    };

    abstract fun getDisplayName(): String
    abstract val price: String
    abstract val id: String

    companion object {
        /**
         * Returns null for any id that no entry has.
         */
        fun fromId(id: String): SubscriptionPeriod? {
            return entries.firstOrNull { it.id == id }
        }
    }
}
