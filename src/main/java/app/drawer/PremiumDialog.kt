/*
 * Builds a premium upgrade prompt as an AlertDialog with a custom vertical layout. The layout
 * holds a headline, an animated GIF icon chosen by explanationResId, the explanation text, a
 * call-to-action text, and a button that starts SubscriptionActivity for a result and closes the
 * dialog. An analytics event is logged when the dialog attaches. onStart can schedule a Timer that
 * posts a TextRotator to the UI thread every two seconds, alternating textView between two
 * strings. onStop cancels that Timer and replaces it with a new one, because a cancelled Timer
 * accepts no new tasks; this lets the dialog start again.
 */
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

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.ctx
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.listeners.onClick
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalMargin
import org.jetbrains.anko.wrapContent

import com.bumptech.glide.Glide
import androidx.core.content.ContextCompat
import com.hanks.htextview.line.LineTextView
import com.norleren.gl.view.acivity.SubscriptionActivity

import app.billing3.PurchasesManager

import app.support.analyticsHelper

import java.util.Timer
import java.util.TimerTask

/**
 * explanationResId is a string resource id. It is used both as the explanation text and as the key
 * for the icon.
 */
class PremiumDialog(
    private var explanationResId:Int = 0,
    private var textResId:Int = R.string.text_upgrade_to_premium
) : DialogFragment(){

    /**
     * This is the text alternated by TextRotator; while it is null, onStart schedules nothing and
     * the rotator's safe calls do nothing.
     */
    private var textView:LineTextView? = null
    /**
     * The headline text id is read only in onCreateDialog, so it must be set before the dialog is
     * created; 0 selects the default explan_prem string.
     */
    var messageResId:Int = 0

    /**
     * This is a var so that onStop and TextRotator can swap in a new Timer after cancelling, since
     * scheduling on a cancelled Timer throws IllegalStateException.
     */
    private var timer = Timer()
    /**
     * Tells which string comes next; it is flipped after each animateText call so that the two
     * strings alternate.
     */
    private var toggled:Boolean  = false

    private fun getIconResId():Int{
        return when(explanationResId){
            // Any id not listed here, including the default 0, falls back to member_limit.
            R.string.explanation_premium_zones -> R.drawable.geo_limit
            R.string.explanation_premium_history -> R.drawable.history
            else -> R.drawable.member_limit
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The event is logged with no parameters on every attach, and only when the context is not
        // null.
        context?.analyticsHelper()?.logEvent("premium_request_dialog", null)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Because of the DialogTransparent style, the visible shape comes from the layout's own
        // bm_choice_dialog_bg background.
        val builder = AlertDialog.Builder(activity, R.style.DialogTransparent)
        val dialogLayout = ctx.verticalLayout {
            background = ContextCompat.getDrawable(activity, R.drawable.bm_choice_dialog_bg)

            relativeLayout {
                textView {
                    textResource = if(messageResId != 0) messageResId else R.string.explan_prem
                    id = R.id.textView16
                    textSize = 26f
                    textColor = Color.BLACK
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                }.lparams(RelativeLayout.LayoutParams.WRAP_CONTENT, wrapContent) {
                    centerInParent()
                    margin = dip(8)
                    verticalMargin = dip(16)
                }
            }.lparams(matchParent, LinearLayout.LayoutParams.WRAP_CONTENT)

            relativeLayout {
                // Glide is scoped to this RelativeLayout view and loads the drawable resource as a
                // GIF; the request is only sent into the ImageView after that view exists.
                val iconRequest = Glide.with(this).asGif().load(getIconResId())
                val image = imageView().lparams(
                    dip(150),
                    dip(150)
                ) {
                    centerInParent()
                }
                iconRequest.into(image)
            }.lparams(matchParent, dip(150))

            relativeLayout {
                ankoView({ AppCompatTextView(it) }, theme = 0) {
                    gravity = Gravity.CENTER
                    // Uses the same id that picks the icon in getIconResId, so the text and the
                    // icon stay matched.
                    textResource = explanationResId
                    textColor = Color.DKGRAY
                    textSize = 20f
                    setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                    // The text is auto-sized between 14 and 20 sp in 1 sp steps, so the 20f
                    // textSize above is also the upper bound.
                    setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1,
                        TypedValue.COMPLEX_UNIT_SP)
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                }.lparams(wrapContent, wrapContent) {
                    horizontalMargin = dip(16)
                    centerInParent()
                }
            }.lparams(wrapContent, wrapContent)

            relativeLayout {
                ankoView({ AppCompatTextView(it) }, theme = 0) {
                    gravity = Gravity.CENTER
                    textResource = textResId
                    textColor = Color.DKGRAY
                    textSize = 20f
                    setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                    setAutoSizeTextTypeUniformWithConfiguration(14, 20, 1,
                        TypedValue.COMPLEX_UNIT_SP)
                }.lparams(wrapContent, wrapContent) {
                    horizontalMargin = dip(16)
                    bottomMargin = dip(16)
                }
            }.lparams(wrapContent, wrapContent)

            button {
                textResource = R.string.explan_try
                textSize = 19f
                backgroundResource = R.drawable.activate_btn_bg
                onClick {
                    // The activity starts SubscriptionActivity with request code 7, so the result
                    // goes to the host activity rather than to this fragment; the dialog is then
                    // dismissed at once.
                    activity.startActivityForResult<SubscriptionActivity>(7)
                    dismiss()
                }
            }.lparams(matchParent, wrapContent) {
                margin = dip(16)
            }
        }

        builder.setView(dialogLayout)

        // onCreateView is not overridden, so the view the dialog shows is the one set on the
        // builder.
        return builder.create()

    }

    override fun onStart() {
        super.onStart()
        // Rotation is skipped when there is no textView or when PurchasesManager reports sandbox
        // mode; with a delay of 0 and a period of 2000 ms, the first swap happens immediately.
        if(textView != null && !PurchasesManager.isSandbox){
            timer.scheduleAtFixedRate(object : TimerTask(){
                override fun run() {
                    // The TimerTask runs on the Timer's background thread, so the text change is
                    // posted to the UI thread, and it is skipped when activity is null.
                    activity?.runOnUiThread(TextRotator(this@PremiumDialog))
                }

            }, 0L, 2000L)
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling drops any pending runs; the fresh Timer lets the next onStart schedule again.
        timer.cancel()
        timer = Timer()
    }

    /**
     * Holds a reference to the dialog and switches its textView text each time it runs on the UI
     * thread.
     */
    class TextRotator(
        private val outer:PremiumDialog
        ):Runnable{
        override fun run() {
            try {
                // toggled starts as false, so the first run shows text_premium_7, the next shows
                // word_try, and so on.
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
