/*
 * A dialog fragment asks the user to rate the app with four smiley buttons, building its whole
 * view in code with Anko. The two happiest smileys dismiss the dialog and open the app's store
 * page. The two lower ones call showFeedback, which swaps the smiley row for a text field and an
 * OK button in the same panel. onCreateDialog applies a frameless transparent style and makes the
 * window focusable so the keyboard can appear. The view fields are assigned only while
 * onCreateView builds the layout, and showFeedback reaches them through safe calls.
 */
package app.drawer

import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import app.geoloc.R
import app.support.screenMinDimension
import org.jetbrains.anko.sdk27.listeners.onClick
import ui.showKeyboard
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView

class RatingDialog : DialogFragment() {

    /**
     * Stays null until onCreateView runs. The other view fields below follow the same rule, which
     * is why showFeedback uses safe calls on them.
     */
    private var titleView: TextView? = null
    private var feedbackEdit: EditText? = null
    private var submitButton: TextView? = null
    private var smileyRow: LinearLayout? = null
    /**
     * Starts at 0 and is set to 3 or 2 only when the user picks one of the lower two smileys.
     */
    private var rating = 0

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout? {
        return ctx.verticalLayout {
            gravity = Gravity.CENTER

            relativeLayout {
                titleView = textView {
                    textResource = R.string.please_rate_us
                    textSize = 14f
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                }.lparams(wrapContent, wrapContent) { centerInParent(); margin = dip(16) }
                backgroundDrawable = GradientDrawable().apply {
                    setColor(ContextCompat.getColor(activity, R.color.colorAccent))
                    // cornerRadii holds four x/y pairs in the order top-left, top-right,
                    // bottom-right, bottom-left. Indexes 0 to 3 round only the top corners, so
                    // this header joins the lower panel, which rounds only indexes 4 to 7.
                    cornerRadii = FloatArray(8) { if (it < 4) dip(16).toFloat() else 0f }
                }
            }.lparams(matchParent, wrapContent)

            verticalLayout {
                gravity = Gravity.CENTER_HORIZONTAL

                smileyRow = linearLayout {
                    // The 0 theme argument adds no theme override around the button.
                    ankoView({ AppCompatButton(it) }, 0) {
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_5, 0, 0)
                        onClick { openStore() }
                        textResource = R.string.word_super
                    }
                    ankoView({ AppCompatButton(it) }, 0) {
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_4, 0, 0)
                        onClick { openStore() }
                        textResource = R.string.word_good
                    }
                    ankoView({ AppCompatButton(it) }, 0) {
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_3, 0, 0)
                        onClick { showFeedback(3) }
                        textResource = R.string.word_so_so
                    }
                    ankoView({ AppCompatButton(it) }, 0) {
                        setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_2, 0, 0)
                        onClick { showFeedback(2) }
                        textResource = R.string.word_bad
                    }
                    // each smiley button takes a quarter of the screen
                    applyRecursively {
                        if (it is AppCompatButton) {
                            it.backgroundDrawable = null
                            it.textSize = 10f
                            // applyRecursively also visits the row itself, so the type check
                            // limits the change to the buttons. For example, with a 1080 px
                            // minimum dimension and dip(8) equal to 24 px, each button is 246 px
                            // wide. Four of them take 984 px, exactly the panel width of 1080
                            // minus dip(32) set below.
                            it.lparams(activity.screenMinDimension / 4 - dip(8), wrapContent) {
                                setPadding(0, 0, 0, 0)
                            }
                        }
                    }
                }.lparams(wrapContent, wrapContent) {
                    verticalMargin = dip(16)
                }

                feedbackEdit = ankoView({ AppCompatEditText(it) }, 0) {
                    visibility = View.GONE
                    textSize = 12f
                    lparams(matchParent, wrapContent) {
                        margin = dip(8)
                        maxHeight = dip(100)
                    }
                    // Requesting focus before showKeyboard gives the keyboard a target.
                    // showFeedback reuses this listener through performClick.
                    onClick { it!!.requestFocus(); (it as EditText).showKeyboard() }
                }

                submitButton = textView {
                    visibility = View.GONE
                    gravity = Gravity.CENTER
                    textResource = android.R.string.ok
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // The OK button only dismisses the dialog.
                    onClick { dismiss() }
                    backgroundDrawable = GradientDrawable().apply {
                        setColor(ContextCompat.getColor(activity, R.color.colorAccent))
                        cornerRadius = dip(16).toFloat()
                    }
                }.lparams(dip(100), dip(36)) {
                    padding = dip(1)
                    bottomPadding = dip(1)
                    bottomMargin = dip(16)
                }

                backgroundDrawable = GradientDrawable().apply {
                    // Only the bottom corners are rounded, the mirror of the header, so the two
                    // parts read as one card.
                    cornerRadii = FloatArray(8) { if (it >= 4) dip(16).toFloat() else 0f }
                    setColor(ContextCompat.getColor(activity, R.color.colorDisabled))
                }
            }.lparams(activity.screenMinDimension - dip(32), wrapContent)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle must run before super.onCreateDialog, because the base class builds the dialog
        // from the theme that setStyle records.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTransparent)
        return super.onCreateDialog(savedInstanceState).apply {
            // let the dialog take focus so the keyboard can show for the feedback field
            window?.apply {
                clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                )
            }
        }
    }

    private fun openStore() {
        // Dismissing first removes the dialog before the store app comes to the front.
        dismiss()
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.geoloc")))
    }

    /**
     * r is stored, and the panel switches from the smiley row to the feedback form with a new
     * title.
     */
    private fun showFeedback(r: Int) {
        rating = r
        smileyRow?.visibility = View.GONE
        feedbackEdit?.visibility = View.VISIBLE
        submitButton?.visibility = View.VISIBLE
        titleView?.textResource = R.string.tell_us
        // Simulates a tap so the click listener on the field focuses it and opens the keyboard
        // straight away.
        feedbackEdit?.performClick()
    }
}
