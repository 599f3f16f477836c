/*
 * Lists six subscription products, each with a store sku id, a fallback price and a localized
 * period label. Each label reads a string resource through the context held by KGL.instanceRef. It
 * falls back to an English word when that reference, its target or its resources are null.
 * displayPrice prefers the price from PurchasesManager.subscriptionDetails and otherwise uses the
 * fallback. Lookup resolves a store sku id to its plan.
 */
package app.billing3

import app.geoloc.R
import com.norleren.gl.KGL

/**
 * Product ids
 */
enum class SubscriptionPlan {

	MONTH_GLOBAL {
		override val skuId = "month_v4"
		override val fallbackPrice = "\$4.50"
		override val periodLabel: String
			get() = KGL.instanceRef?.get()?.resources?.getString(R.string.word_month) ?: "month"
	},
	MONTH_SNG {
		override val skuId = "month_without_trial"
		override val fallbackPrice = "\$3.50"
		override val periodLabel: String
			get() = KGL.instanceRef?.get()?.resources?.getString(R.string.word_month) ?: "month"
	},
	YEAR {
		override val skuId = "year_without_trial"
		override val fallbackPrice = "\$29.50"
		override val periodLabel: String
			get() = KGL.instanceRef?.get()?.resources?.getString(R.string.word_year) ?: "year"
	},
	WEEK {
		override val skuId = "week_v1"
		// A $ followed by a digit does not start a string template, so this unescaped form yields
		// a literal dollar sign just like the escaped ones.
		override val fallbackPrice = "$2.35"
		override val periodLabel: String
			get() = KGL.instanceRef?.get()?.resources?.getString(R.string.word_week) ?: "week"
	},
	YEAR_39 {
		override val skuId = "year_v4"
		override val fallbackPrice = "\$39.50"
		override val periodLabel: String
			get() = KGL.instanceRef?.get()?.resources?.getString(R.string.word_year) ?: "year"
	},
	YEAR_19 {
		override val skuId = "year_v3"
		override val fallbackPrice = "\$19.50"
		override val periodLabel: String
			get() = KGL.instanceRef?.get()?.resources?.getString(R.string.word_year) ?: "year"
	};


	/**
	 * Each getter runs on every access, so the label follows the current resources rather than a
	 * cached value.
	 */
	abstract val periodLabel: String

	abstract val skuId: String
	protected abstract val fallbackPrice: String

	val displayPrice: String
		get() = PurchasesManager.subscriptionDetails[this]?.price ?: fallbackPrice

	companion object Lookup {
		/**
		 * Searches entries in declaration order and returns the first plan with a matching skuId,
		 * or null when none matches.
		 */
		fun findBySkuId(skuId: String): SubscriptionPlan? = entries.find { it.skuId == skuId }
	}
}
