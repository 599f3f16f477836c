/*
 * Cancelable dialog with a transparent background and an alarm image, offering a buy button and a
 * close button; cancelling it also dismisses it.
 */
package app.billing4

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import app.geoloc.R
import com.bumptech.glide.Glide

/**
 * The fragment manager is kept only to show the bottom sheet that the buy button opens.
 */
class TimeUpDialog(
    private val activity: Activity,
    private val fragmentManager: FragmentManager)
    : Dialog(activity, true, DialogInterface.OnCancelListener { it.dismiss() }) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.bm_dialog_time_up)
        Glide
            .with(activity)
            .asDrawable()
            .load(R.drawable.time_up)
            .into(findViewById<ImageView>(R.id.alarm))
        findViewById<View>(R.id.buy_button)
            .setOnClickListener {
            // The dialog is dismissed before MinutesSheet is shown with the ModalBottomSheet tag,
            // so the two are not on screen together.
            dismiss()
            MinutesSheet()
                .show(fragmentManager, "ModalBottomSheet")
        }
        findViewById<View>(R.id.close_button)
            .setOnClickListener { dismiss() }
    }
}
