/*
 * Shows a frameless, transparent hint dialog that is pinned to the right edge and centred
 * vertically, with a pinch image and an explanatory text below it. onCreateDialog sets the style
 * and window gravity, and onCreateView builds the layout in code. A tap anywhere on that layout
 * dismisses the dialog.
 */
package app.drawer

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.geoloc.R

import org.jetbrains.anko.ctx
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView

import app.support.screenMinDimension

class PinchZoomDialog : DialogFragment()
{
    companion object
    {
        private fun dismissDialog(
                dialog : PinchZoomDialog,
                view : View
                                 )
        {
            dialog.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState : Bundle?) : Dialog
    {
        // setStyle must run before super.onCreateDialog, because that call builds the Dialog from
        // the theme stored here.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTransparent)
        return super.onCreateDialog(savedInstanceState).apply {
            window?.setGravity(Gravity.RIGHT or Gravity.CENTER_VERTICAL)
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : RelativeLayout
    {
        return ctx.relativeLayout {
            imageView {
                // This fixed id is referenced by the BELOW rule on the text, so both must change
                // together.
                id = 105
                setImageResource(R.drawable.im_pinch_to_zoom)
            }.lparams(WRAP_CONTENT, WRAP_CONTENT) {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            textView {
                textSize = 20F
                gravity = Gravity.CENTER
                setText(R.string.hint_pinch_to_change_size)
            }.lparams(
                    activity.screenMinDimension,
                    WRAP_CONTENT) {
                addRule(RelativeLayout.BELOW, 105)
            }
            // The listener is on the root layout, so a tap on the image, the text or the empty
            // area closes the dialog.
            setOnClickListener { dismissDialog(this@PinchZoomDialog, it) }
        }
    }
}
