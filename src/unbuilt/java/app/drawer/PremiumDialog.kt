package app.drawer

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import app.geoloc.R

import be.ClickBinder

import cm.c_2
import cm.k0_2
import cm.p_2
import cm.r_2
import cm.w_2

import com.bumptech.glide.Glide
import com.hanks.htextview.line.LineTextView
import com.norleren.gl.view.acivity.SubscriptionActivity

import app.billing3.PurchasesManager

import app.support.createPrefsStore

import java.util.Timer
import java.util.TimerTask

/**
 * type is a string resource id. It is used both as the explanation text and as the key for the
 * icon.
 */
class PremiumDialog(
    private var type:Int = 0,
    private var textResId:Int = R.string.text_upgrade_to_premium
) : DialogFragment(){

    private var textView:LineTextView? = null
    var messageResId:Int = 0

    /**
     * A cancelled Timer cannot schedule again, so every cancel below is followed by a new
     * instance.
     */
    private var timer = Timer()
    private var toggled:Boolean  = false

    private fun getIconResId():Int{
        return when(type){
            // Any type not listed here, including the default 0, falls back to member_limit.
            R.string.explanation_premium_zones -> R.drawable.geo_limit
            R.string.explanation_premium_history -> R.drawable.history
            else -> R.drawable.member_limit
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The event is logged on every attach. With a null context nothing is logged.
        val store = context?.createPrefsStore()
        store?.logEvent("premium_request_dialog", null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, R.style.DialogTransparent)
        val ui = em.a_2.a
        val dialogLayout = cm.a_2.d.a().invoke(ui.l(activity, 0))
        dialogLayout.background = g.a_2.b(activity, R.drawable.bm_choice_dialog_bg)
        val viewGroupFactories = c_2.r
        val viewFactories = cm.b_2.X

        val titleContainer = viewGroupFactories.d().invoke(ui.l(ui.g(dialogLayout), 0)) as k0_2
        val title = viewFactories.i().invoke(ui.l(ui.g(titleContainer), 0)) as TextView
        // messageResId must be set before the dialog is created. A value of 0 falls back to
        // explan_prem.
        w_2.e(title, if(messageResId != 0) messageResId else R.string.explan_prem)
        title.id = R.id.textView16
        title.textSize = 26f
        w_2.d(title, Color.BLACK)
        title.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        ui.c(titleContainer, title)
        title.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, p_2.b()).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
            p_2.d(this, r_2.a(titleContainer.context, 8))
            p_2.e(this, r_2.a(titleContainer.context, 16))
        }
        ui.c(dialogLayout, titleContainer)
        titleContainer.layoutParams = LinearLayout.LayoutParams(p_2.a(), LinearLayout.LayoutParams.WRAP_CONTENT)

        val imageContainer = viewGroupFactories.d().invoke(ui.l(ui.g(dialogLayout), 0)) as k0_2
        // The request is built before the ImageView exists and is only sent into it once that view
        // has been created and added.
        val iconRequest = Glide.with(imageContainer).m().F0(getIconResId())
        val image = viewFactories.d().invoke(ui.l(ui.g(imageContainer), 0)) as ImageView
        ui.c(imageContainer, image)
        image.layoutParams = RelativeLayout.LayoutParams(
            r_2.a(imageContainer.context, 150),
            r_2.a(imageContainer.context, 150)
        ).apply {
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        iconRequest.C0(image)
        ui.c(dialogLayout, imageContainer)
        imageContainer.layoutParams = LinearLayout.LayoutParams(p_2.a(), r_2.a(dialogLayout.context, 150))

        val explanationContainer = viewGroupFactories.d().invoke(ui.l(ui.g(dialogLayout), 0)) as k0_2
        val explanation = AppCompatTextView(ui.l(ui.g(explanationContainer), 0))
        explanation.gravity = Gravity.CENTER
        w_2.e(explanation, type)
        w_2.d(explanation, Color.DKGRAY)
        explanation.textSize = 20f
        explanation.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        // Text shrinks from 20 sp down to 14 sp in 1 sp steps when the container is too small.
        explanation.setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1,
            TypedValue.COMPLEX_UNIT_SP)
        explanation.textAlignment = View.TEXT_ALIGNMENT_CENTER
        ui.c(explanationContainer, explanation)
        explanation.layoutParams = RelativeLayout.LayoutParams(p_2.b(), p_2.b()).apply {
            p_2.c(this, r_2.a(explanationContainer.context, 16))
            addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        ui.c(dialogLayout, explanationContainer)
        explanationContainer.layoutParams = LinearLayout.LayoutParams(p_2.b(), p_2.b())

        val offerContainer = viewGroupFactories.d().invoke(ui.l(ui.g(dialogLayout), 0)) as k0_2
        val offer = AppCompatTextView(ui.l(ui.g(offerContainer), 0))
        offer.gravity = Gravity.CENTER
        w_2.e(offer, textResId)
        w_2.d(offer, Color.DKGRAY)
        offer.textSize = 20f
        offer.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        offer.setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1,
            TypedValue.COMPLEX_UNIT_SP)
        ui.c(offerContainer, offer)
        offer.layoutParams = RelativeLayout.LayoutParams(p_2.b(), p_2.b()).apply {
            p_2.c(this, r_2.a(offerContainer.context, 16))
            bottomMargin = r_2.a(offerContainer.context, 16)
        }
        ui.c(dialogLayout, offerContainer)
        offerContainer.layoutParams = LinearLayout.LayoutParams(p_2.b(), p_2.b())

        val button = viewFactories.a().invoke(ui.l(ui.g(dialogLayout), 0)) as Button
        w_2.e(button, R.string.explan_try)
        button.textSize = 19f
        w_2.b(button, R.drawable.activate_btn_bg)
        ClickBinder.onClick(button) {
            em.a_2.i(activity, SubscriptionActivity::class.java, 7, arrayOf())
            // dismiss() follows the launch call, so the dialog is closed whether or not anything
            // opens on top.
            dismiss()
        }
        ui.c(dialogLayout, button)
        button.layoutParams = LinearLayout.LayoutParams(p_2.a(), p_2.b()).apply {
            p_2.d(this, r_2.a(dialogLayout.context, 16))
        }
        ui.b(activity, dialogLayout)

        builder.setView(dialogLayout)

        return builder.create()

    }

    override fun onStart() {
        super.onStart()
        // Rotation runs only while the dialog is started, and never in sandbox mode. The first
        // tick fires at once, then every 2000 ms.
        if(textView != null && !PurchasesManager.instance.isSandbox()){
            timer.scheduleAtFixedRate(object : TimerTask(){
                override fun run() {
                    // TimerTask runs on the timer's own thread, so the text change is posted to
                    // the UI thread. The tick is dropped when activity is null.
                    activity?.runOnUiThread(TextRotator(this@PremiumDialog))
                }

            }, 0L, 2000L)
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling stops the ticks between onStop and the next onStart, which schedules on the
        // fresh Timer.
        timer.cancel()
        timer = Timer()
    }

    class TextRotator(
        private val outer:PremiumDialog
        ):Runnable{
        override fun run() {
            try {
                // toggled starts false, so text_premium_7 shows at 0 ms, word_try at 2000 ms, and
                // so on.
                if(outer.toggled)
                    outer.textView?.animateText(outer.getString(R.string.word_try))
                else
                    outer.textView?.animateText(outer.getString(R.string.text_premium_7))

                outer.toggled = !outer.toggled
            } catch (ex:IllegalStateException){
                outer.timer.cancel()
                outer.timer = Timer()
            }
        }

    }

}
