/*
 * Shows a transparently styled alert dialog that presents the baby monitor feature: a title, a
 * looping GIF, an auto-sized description and a button that opens SubscriptionActivity.
 * onCreateDialog builds the whole view tree in code with Anko and passes it to an
 * AlertDialog.Builder. While the dialog is started, a Timer can cycle a hint text view between two
 * phrases every two seconds. onStop cancels that timer and replaces it, so the next onStart can
 * schedule it again.
 */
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

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.ctx
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.listeners.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent

import com.bumptech.glide.Glide
import com.hanks.htextview.line.LineTextView
import com.norleren.gl.view.acivity.SubscriptionActivity

import androidx.core.content.ContextCompat

import app.billing3.PurchasesManager

import java.util.Timer
import java.util.TimerTask

class BabyMonitorDialog : DialogFragment()
{
	/**
	 * A cancelled java.util.Timer rejects any further scheduling, so every cancel below is
	 * followed by a new Timer.
	 */
	private var timer = Timer()
	private var                    showTryPhrase = false
	private var                    hintView      : LineTextView? = null
	
	override fun onCreateDialog(savedInstanceState : Bundle?) : AlertDialog
	{
		val builder = AlertDialog.Builder(activity, R.style.DialogTransparent)
		builder.setView(
			ctx.verticalLayout {
				background = ContextCompat.getDrawable(activity, R.drawable.bm_choice_dialog_bg)
				// 300 dp converted to pixels; each row below is also 300 dp wide, so the column
				// keeps one width.
				val width = dip(300)
				relativeLayout {
					textView {
						id = R.id.textView16
						textSize = 26f
						textColor = Color.BLACK
						gravity = Gravity.CENTER
						setText(R.string.baby_monitor)
					}.lparams(WRAP_CONTENT, wrapContent) {
						addRule(RelativeLayout.CENTER_IN_PARENT)
						horizontalMargin = dip(16)
						topMargin = dip(24)
					}
				}.lparams(width, WRAP_CONTENT)
				relativeLayout {
					// The GIF request is tied to this layout view through Glide.with, and is
					// loaded into the image view once that view exists.
					val request = Glide.with(this).asGif().load(R.drawable.baby_monitor)
					val iconView = imageView().lparams(dip(150), dip(150)) {
						addRule(RelativeLayout.CENTER_IN_PARENT)
					}
					request.into(iconView)
				}.lparams(dip(300), dip(150))
				relativeLayout {
					ankoView({ AppCompatTextView(it) }, theme = 0) {
						textResource = R.string.baby_monitor_description
						setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
						// Text scales between 11 and 18 sp in 1 sp steps (unit 2 is sp) to fit its
						// box.
						setAutoSizeTextTypeUniformWithConfiguration(11, 18, 1, 2)
						gravity = Gravity.CENTER
						textAlignment = View.TEXT_ALIGNMENT_CENTER
						textColor = Color.BLACK
					}.lparams(dip(300), wrapContent) {
						horizontalMargin = dip(16)
						addRule(RelativeLayout.CENTER_IN_PARENT)
					}
				}.lparams(dip(300), wrapContent)
				relativeLayout {
					button {
						textResource = R.string.word_try
						backgroundResource = R.drawable.activate_btn_bg
						textSize = 19F
						onClick {
							// Opens the subscription screen from the host activity; the dialog is
							// not dismissed here.
							this@BabyMonitorDialog.activity.startActivity<SubscriptionActivity>()
						}
						includeFontPadding = false
					}.lparams(matchParent, wrapContent) {
						horizontalMargin = dip(16)
						addRule(RelativeLayout.CENTER_HORIZONTAL)
						verticalMargin = dip(24)
					}
				}.lparams(dip(300), wrapContent)
			})
		return builder.create()
	}
	
	override fun onStart()
    {
        super.onStart()
    
        // The hint cycle is scheduled only when a hint view is set and purchases are not in
        // sandbox mode; the first tick fires at once, then one every 2000 ms.
        if (hintView != null && !PurchasesManager.isSandbox)
            timer.scheduleAtFixedRate(object : TimerTask()
            {
	            override fun run()
	            {
		            activity?.runOnUiThread {
			            try
			            {
				            (if (showTryPhrase) (hintView?.animateText(getString(R.string.word_try))) else (hintView?.animateText(getString(R.string.text_premium_7))))
				            showTryPhrase = !showTryPhrase
			            }
			            catch (e : IllegalStateException)
			            {
				            // If the fragment has lost its host, getString throws
				            // IllegalStateException; the cycle then stops, and a fresh Timer is
				            // left for the next onStart.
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
        // Stops the ticks while the dialog is not visible.
        timer.cancel()
        timer = Timer()
    }
}
