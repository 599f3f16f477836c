/*
 * Bottom sheet offering a gift in return for a review. Tapping the review button asks the activity
 * for an app review, switches the sheet to its loading view, waits two seconds, then writes a call
 * time through FamilySync. When that write's completion lambda runs, the sheet closes, the
 * optional listener hears of the claim and UserData.eligible is cleared.
 */
package app.billing4

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.family.sync.FamilySync
import app.geoloc.R
import app.support.getKglFromActivity
import app.support.requestAppReview
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norleren.gl.backend.user.UserData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GiftSheet : BottomSheetDialogFragment() {
    interface GiftSheetListener {
        fun onGiftClaimed()
    }
    private lateinit var reviewBtn: Button
    private lateinit var productsView: LinearLayout
    private lateinit var loadingView: LinearLayout
    private lateinit var errorView: LinearLayout
    /**
     * Optional: nothing may have set it when the claim completes.
     */
    private var listener: GiftSheetListener? = null
    /**
     * Shows only the loading panel and hides the error and product panels.
     */
    private fun showLoadingState() {
        errorView.visibility = View.GONE
        loadingView.visibility = View.VISIBLE
        productsView.visibility = View.GONE
    }
    override fun getTheme() = R.style.BottomSheetDialogTheme
    fun setListener(listener: GiftSheetListener) {
        this.listener = listener
    }
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog = BottomSheetDialog(requireContext(), theme)
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.gift_sheet, container, false)
        reviewBtn = view.findViewById(R.id.review_btn)
        productsView = view.findViewById(R.id.gift)
        loadingView = view.findViewById(R.id.loading)
        errorView = view.findViewById(R.id.error)
        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reviewBtn.setOnClickListener {
            requireActivity().requestAppReview()
            // Runs in the fragment's lifecycleScope, so if the fragment is destroyed during the
            // delay the coroutine is cancelled and no write is made.
            lifecycleScope.launch {
                showLoadingState()
                delay(2000)
                // The activity's KGL and the value 300 go to FamilySync; until the completion
                // lambda runs, the sheet stays on its loading view.
                FamilySync.writeCallTime(requireActivity().getKglFromActivity(), 300, {
                    dismiss()
                    listener?.onGiftClaimed()
                    UserData.eligible = false
                })
            }
        }
    }
}
