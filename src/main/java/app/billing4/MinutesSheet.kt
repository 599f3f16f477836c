/*
 * A bottom sheet fragment that inflates minutes_sheet and ties four buttons each to one
 * MonitorPlan. bind() labels each button from the plan's price, adding the minute count for the
 * packs. A tap hands the plan to PurchasesManager.buyMinutesPack.
 */
package app.billing4

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.billing3.MonitorPlan
import app.billing3.PurchasesManager
import app.geoloc.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet offering the baby-monitor minute packs and the unlimited month. A tap starts the
 * store purchase of that plan; the sheet closes once the purchase flow has started.
 */
class MinutesSheet : BottomSheetDialogFragment() {

    override fun getTheme() = R.style.BottomSheetDialogTheme

    /**
     * Passing the theme from getTheme makes the sheet dialog use the bottom-sheet style.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = BottomSheetDialog(requireContext(), theme)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.minutes_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each id must exist in the layout as a Button, because the lookup result is taken as a
        // Button.
        bind(view.findViewById(R.id.buy_30_mins), MonitorPlan.MINS_30)
        bind(view.findViewById(R.id.buy_90_mins), MonitorPlan.MINS_90)
        bind(view.findViewById(R.id.buy_180_mins), MonitorPlan.MINS_180)
        bind(view.findViewById(R.id.buy_unlimited), MonitorPlan.MINS_UNLIM_MONTH)
    }

    private fun bind(button: Button, plan: MonitorPlan) {
        // The unlimited month has no minute count, so its string takes only the price; the packs'
        // string takes minutes and then price.
        button.text = if (plan == MonitorPlan.MINS_UNLIM_MONTH)
            getString(R.string.minutes_unlimited_price, plan.displayPrice)
        else
            getString(R.string.minutes_pack_price, plan.minutes, plan.displayPrice)
        button.setOnClickListener {
            // The sheet stays open when buyMinutesPack reports false, so the user can pick again.
            if (PurchasesManager.buyMinutesPack(requireActivity(), plan)) dismiss()
        }
    }
}
