/*
 * Lists two in-app plans by store sku id; displayPrice reads the price from
 * PurchasesManager.inappDetails and is null when this plan has no loaded details.
 */
package app.billing3

enum class IapPlan {
	ONE_YEAR {
		override val skuId = "one_year"
		private val fallbackPrice = "2600INR"
	},
	ONE_MONTH {
		override val skuId = "one_month"
		private val fallbackPrice = "390INR"
	};

	val displayPrice: String?
		get() = PurchasesManager.inappDetails[this]?.price

	abstract val skuId: String
}
