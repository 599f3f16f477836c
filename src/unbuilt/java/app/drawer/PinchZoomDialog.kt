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

import cm.CustomViewFactories
import cm.ItemContainerView
import cm.WidgetFactories

import em.ViewInternals

import app.support.getScreenMinDimension

/**
 * Frameless, transparent hint shown against the right edge of the screen. A tap anywhere on it
 * closes it.
 */
class PinchZoomDialog : DialogFragment()
{
    companion object
    {
        private fun dismissDialog(
                that : PinchZoomDialog,
                it : View
                                 )
        {
            that.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState : Bundle?) : Dialog
    {
        // Must run before super.onCreateDialog, which builds the dialog with the style set here.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTransparent)
        return super.onCreateDialog(savedInstanceState).apply {
            // The window may be null, and then the default gravity stays.
            window?.setGravity(Gravity.RIGHT or Gravity.CENTER_VERTICAL)
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : RelativeLayout
    {
        return activity.let { diaLogContext ->
            CustomViewFactories.relativeLayout.invoke(ViewInternals.wrapContext(diaLogContext, 0)).let { view : RelativeLayout ->
                (view as ItemContainerView).also { frameLayout : ItemContainerView ->
                    WidgetFactories.imageView.invoke(ViewInternals.wrapContext(ViewInternals.getContext(frameLayout), 0)).let { imgView ->
                        (imgView as ImageView).also {
                            // Id 105 is the anchor for the hint text's BELOW rule and must match
                            // it.
                            it.id = 105
                            it.setImageResource(R.drawable.im_pinch_to_zoom)
                            ViewInternals.addView(frameLayout, imgView)
                        }
                        RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).also { imgPacams ->
                            imgPacams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            // The image stays pinned to the right edge of the container.
                            imgView.layoutParams = imgPacams
                        }
                    }
                    WidgetFactories.textView.invoke(ViewInternals.wrapContext(ViewInternals.getContext(frameLayout), 0)).let { textView ->
                        (textView as TextView).also { textHint ->
                            textHint.textSize = 20F
                            textHint.gravity = Gravity.CENTER
                            textHint.setText(R.string.hint_pinch_to_change_size)
                            ViewInternals.addView(frameLayout, textView)
                        }

                        // The text width is the screen's smaller dimension, so the hint keeps the
                        // same width in portrait and landscape.
                        RelativeLayout.LayoutParams(
                                getScreenMinDimension(activity),
                                WRAP_CONTENT).also { textParams ->
                            textParams.addRule(RelativeLayout.BELOW, 105)
                            textView.layoutParams = textParams
                        }
                    }
                    // Tapping anywhere on the root view dismisses the dialog.
                    view.setOnClickListener { dismissDialog(this@PinchZoomDialog, it) }
                    ViewInternals.initView(diaLogContext, view)
                }
            }
        }
    }
}
