package app.drawer

import android.app.AlertDialog
import android.app.DialogFragment
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import app.geoloc.R

import be.ClickBinder

import cm.ChoiceDialogLayout
import cm.CustomViewFactories
import cm.DensityUtils
import cm.ItemContainerView
import cm.LayoutParamUtils
import cm.ViewFactories
import cm.WidgetFactories
import cm.setBackgroundRes
import cm.setTextColor
import cm.setTextRes

import com.bumptech.glide.Glide
import com.hanks.htextview.line.LineTextView
import com.norleren.gl.view.acivity.SubscriptionActivity

import em.ViewInternals

import g.DrawableResources

import app.billing3.PurchasesManager

import java.util.Timer
import java.util.TimerTask

/**
 * Baby-monitor offer dialog. Its Try button opens SubscriptionActivity, and an optional hint
 * alternates between two phrases.
 */
class BabyMonitorDialog : DialogFragment()
{
	/**
	 * A cancelled java.util.Timer cannot schedule again, so every cancel below is followed by a
	 * fresh Timer.
	 */
	private var timer = Timer()
	private var                    showTryPhrase = false
	private var                    hintView      : LineTextView? = null
	
	override fun onCreateDialog(savedInstanceState : Bundle?) : AlertDialog
	{
		// The transparent theme lets only the drawn choice-dialog background show.
		val builder = AlertDialog.Builder(activity, R.style.DialogTransparent)
		builder.setView(
			ViewFactories.linearLayout.invoke(ViewInternals.wrapContext(activity, 0)).let { view : LinearLayout ->
				(view as ChoiceDialogLayout).also {
					view.background = DrawableResources.getDrawable(activity, R.drawable.bm_choice_dialog_bg)
					view.run {
						// Every row is 300 dp wide, which fixes the dialog width.
						val width = DensityUtils.dpToPx(context, 300)
						CustomViewFactories.relativeLayout.invoke(ViewInternals.wrapContext(ViewInternals.getContext(view), 0)).let { view : RelativeLayout ->
							(view as ItemContainerView).also {
								WidgetFactories.textView.invoke(ViewInternals.wrapContext(ViewInternals.getContext(view), 0)).let { textView ->
									(textView as TextView).also {
										textView.id = R.id.textView16
										textView.textSize = 26f
										setTextColor(textView, Color.BLACK)
										textView.gravity = Gravity.CENTER
										textView.setText(R.string.baby_monitor)
										ViewInternals.addView(view, textView)
									}
									// Title is centred, with a 16 dp left and 24 dp top margin.
									RelativeLayout.LayoutParams(WRAP_CONTENT, LayoutParamUtils.wrapContent()).also {
										it.addRule(RelativeLayout.CENTER_IN_PARENT)
										LayoutParamUtils.setLeftMargin(it, DensityUtils.dpToPx(view.context, 16))
										it.topMargin = DensityUtils.dpToPx(view.context, 24)
										textView.layoutParams = it
									}
								}
								ViewInternals.addView(this, view)
							}.also {
								LinearLayout.LayoutParams(width, WRAP_CONTENT).also {
									view.layoutParams = it
								}
							}
						}
						CustomViewFactories.relativeLayout.invoke(ViewInternals.wrapContext(ViewInternals.getContext(view), 0)).let { view : RelativeLayout ->
							(view as ItemContainerView).also {
								// The Glide request is prepared first and bound to the image view
								// only after the view is added and sized.
								Glide.with(view).m().F0(R.drawable.baby_monitor).let { request ->
									WidgetFactories.imageView.invoke(ViewInternals.wrapContext(ViewInternals.getContext(view), 0)).let { iconcView : ImageView ->
										(iconcView as ImageView).also {
											ViewInternals.addView(view, iconcView)
										}
										// A 150 x 150 dp image centred in a 300 x 150 dp row.
										RelativeLayout.LayoutParams(DensityUtils.dpToPx(view.context, 150), DensityUtils.dpToPx(view.context, 150)).also {
											it.addRule(RelativeLayout.CENTER_IN_PARENT)
											iconcView.layoutParams = it
										}
										request.into(iconcView)
									}
								}
								ViewInternals.addView(this, view)
							}.also {
								LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 300), DensityUtils.dpToPx(context, 150)).also {
									view.layoutParams = it
								}
							}
						}
						CustomViewFactories.relativeLayout.invoke(ViewInternals.wrapContext(ViewInternals.getContext(view), 0)).let { view : RelativeLayout ->
							(view as ItemContainerView).also {
								AppCompatTextView(ViewInternals.wrapContext(ViewInternals.getContext(view), 0)).let { textView ->
									setTextRes(textView, R.string.baby_monitor_description)
									textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
									// Unit 2 is sp, so the text shrinks in 1 sp steps from 18 sp
									// down to 11 sp until it fits 300 dp less the 16 dp right
									// margin.
									textView.setAutoSizeTextTypeUniformWithConfiguration(11, 18, 1, 2)
									textView.gravity = Gravity.CENTER
									textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
									setTextColor(textView, Color.BLACK)
									ViewInternals.addView(view, textView)
									RelativeLayout.LayoutParams(DensityUtils.dpToPx(view.context, 300), LayoutParamUtils.wrapContent()).also {
										LayoutParamUtils.setRightMargin(it, DensityUtils.dpToPx(view.context, 16))
										it.addRule(RelativeLayout.CENTER_IN_PARENT)
										textView.layoutParams = it
									}
								}
								ViewInternals.addView(this, view)
							}.also {
								LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 300), LayoutParamUtils.wrapContent()).also {
									view.layoutParams = it
								}
							}
						}
						CustomViewFactories.relativeLayout.invoke(ViewInternals.wrapContext(ViewInternals.getContext(this), 0)).let { view : RelativeLayout ->
							(view as ItemContainerView).also {
								WidgetFactories.button.invoke(ViewInternals.wrapContext(ViewInternals.getContext(view), 0)).let { buttonView ->
									(buttonView as Button).also {
										setTextRes(buttonView, R.string.word_try)
										setBackgroundRes(buttonView, R.drawable.activate_btn_bg)
										buttonView.textSize = 19F
										// Opens SubscriptionActivity without dismissing this
										// dialog.
										ClickBinder.bind(buttonView) {
											ViewInternals.startActivity(this@BabyMonitorDialog.activity, SubscriptionActivity::class.java, arrayOf())
										}
										// Drops the font's extra top and bottom padding so the
										// label sits centred on the background.
										buttonView.includeFontPadding = false
										ViewInternals.addView(view, buttonView)
									}
									// Fills the 300 dp row except a 16 dp left margin, with 24 dp
									// below.
									RelativeLayout.LayoutParams(LayoutParamUtils.matchParent(), LayoutParamUtils.wrapContent()).also {
										LayoutParamUtils.setLeftMargin(it, DensityUtils.dpToPx(view.context, 16))
										it.addRule(RelativeLayout.CENTER_HORIZONTAL)
										LayoutParamUtils.setBottomMargin(it, DensityUtils.dpToPx(view.context, 24))
										buttonView.layoutParams = it
									}
								}
								ViewInternals.addView(this, view)
							}.also {
								LinearLayout.LayoutParams(DensityUtils.dpToPx(context, 300), LayoutParamUtils.wrapContent()).also {
									view.layoutParams = it
								}
							}
						}
					}
					ViewInternals.initView(activity, view)
				}
			})
		return builder.create()
	}
	
	override fun onStart()
    {
        super.onStart()
    
        // Nothing is scheduled in sandbox mode or without a hint view. The first tick runs at
        // once, then every 2000 ms.
        if (hintView != null && !PurchasesManager.instance.isSandbox)
            timer.scheduleAtFixedRate(object : TimerTask()
            {
	            override fun run()
	            {
		            // TimerTask runs on the timer thread, so the text change is posted to the UI
		            // thread. It is skipped once the activity is gone.
		            activity?.runOnUiThread {
			            try
			            {
				            (if (showTryPhrase) (hintView?.animateText(getString(R.string.word_try))) else (hintView?.animateText(getString(R.string.text_premium_7))))
				            // showTryPhrase starts false, so the ticks show premium text at 0 ms,
				            // "try" at 2000 ms, premium again at 4000 ms.
				            showTryPhrase = !showTryPhrase
			            }
			            catch (e : IllegalStateException)
			            {
				            // getString throws IllegalStateException once the fragment is
				            // detached. Ticking then stops, and a new Timer is kept for a later
				            // onStart.
				            timer.cancel()
				            timer = Timer()
			            }
		            }
	            }
            }, 0, 2000)
    }
	
    override fun onStop()
    {
        super.onStop()
        // Stops ticking while the dialog is not visible. The new Timer lets the next onStart
        // schedule again.
        timer.cancel()
        timer = Timer()
    }
}
