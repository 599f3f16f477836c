/*
 * Defines four monitor time packs, each with a minute count, store sku id, price in cents and a
 * fallback price string. The price shown to users comes from PurchasesManager.nannyDetails when
 * details for the plan are loaded and from the fallback otherwise. Per-minute figures come either
 * from the loaded micros amount or from priceCents. Lookup maps a store sku id back to its plan.
 */
package app.billing3

enum class MonitorPlan {
	MINS_30 {
		override val minutes = 30
		override val skuId = "monitor_30"
		override val priceCents = 75
		override val fallbackPrice = "0.99$"
		override val seconds = minutes * 60
	},
	MINS_90 {
		override val minutes = 90
		override val skuId = "monitor_90"
		override val priceCents = 229
		override val fallbackPrice = "2.99$"
		override val seconds = minutes * 60
	},
	MINS_180 {
		override val minutes = 180
		override val skuId = "monitor_180"
		override val priceCents = 379
		override val fallbackPrice = "5.49$"
		override val seconds = minutes * 60
	},
	MINS_UNLIM_MONTH {
		// 62_000_000 / 20 works out to 3,100,000 minutes.
		override val minutes = 62_000_000 / 20
		override val skuId = "unlimited_monitor"
		override val priceCents = 1490
		override val fallbackPrice = "22.99$"
		override val seconds = minutes
	};

	abstract val minutes: Int
	abstract val skuId: String
	abstract val priceCents: Int
	abstract val seconds: Int
	protected abstract val fallbackPrice: String

	val pricePerMinute: Double
		get() {
			val skuDetails = PurchasesManager.nannyDetails[this]
			// The priceAmountMicros value is divided by 1_000_000 and then by minutes. For example, 990000 over
			// 30 minutes gives 0.033. The result is 0.0 when no details are loaded for this plan.
			return skuDetails?.let { it.priceAmountMicros.toDouble() / 1_000_000 / minutes } ?: 0.0
		}

	val displayPrice: String
		get() = PurchasesManager.nannyDetails[this]?.price ?: fallbackPrice

	/**
	 * Uses only the fixed priceCents, never loaded store data; for MINS_30, 75 / 30 gives 2.5.
	 */
	val centsPerMinute: Double
		get() = priceCents.toDouble() / minutes

	companion object Lookup {
		/**
		 * Returns the first plan whose skuId equals the argument, or null when none matches.
		 */
		fun findBySkuId(skuId: String): MonitorPlan? =
			values().find { it.skuId == skuId }
	}
}
