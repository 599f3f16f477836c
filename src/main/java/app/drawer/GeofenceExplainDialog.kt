/*
 * Shows a frameless dialog with a transparent theme that explains geofences. Its content is a
 * title, an animated GIF and a prompt text, built in code with Anko as four 300dp-wide rows. Its
 * single button calls setZoneEditMode with true when the host is MainActivity, and dismisses the
 * dialog in every case. onCreateDialog fixes the style before the base class builds the dialog,
 * and onCreateView then supplies the content.
 */
package app.drawer

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.geoloc.R
import com.bumptech.glide.Glide
import com.norleren.gl.view.acivity.MainActivity
import androidx.core.content.ContextCompat
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.ctx
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk27.listeners.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class GeofenceExplainDialog:DialogFragment(){
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        // Each view is created from its factory, configured, added to its parent and only then given layout params.
        return ctx.verticalLayout(theme = R.style.KidGeoLoc_Theme) {
            gravity = Gravity.CENTER_HORIZONTAL;
            // The background drawable is resolved through the host activity.
            background = ContextCompat.getDrawable(activity, R.drawable.bm_choice_dialog_bg);
            relativeLayout {
                textView {
                    textSize = 26f;
                    textColor = Color.BLACK;
                    gravity = Gravity.CENTER;
                    setText(R.string.explain_geofence);
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, wrapContent) {
                    horizontalMargin = dip(16);
                    topMargin = dip(24);
                    addRule(RelativeLayout.CENTER_IN_PARENT);
                }
            }.lparams(dip(300), ViewGroup.LayoutParams.WRAP_CONTENT)

            relativeLayout {
                // The GIF request is prepared first and bound to the image view once it is laid out.
                val request = Glide.with(this).asGif()
                        .load(R.drawable.add_geozone);
                // The image is 150dp square inside a row of the same height.
                val image = imageView().lparams(dip(150), dip(150)) {
                    addRule(RelativeLayout.CENTER_IN_PARENT);
                    topMargin = dip(16);
                }
                request.into(image);
            }.lparams(dip(300), dip(150))

            relativeLayout {
                textView {
                    gravity  = Gravity.CENTER;
                    textResource = R.string.text_time_to_add_zone;
                    textSize = 20f;
                    textColor = Color.DKGRAY;
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                    horizontalMargin = dip(16);
                    // margin sets all four sides and so overrides the horizontal margin just
                    // above; both are 16dp, so every side ends up at 16dp.
                    margin = dip(16);
                }
            }.lparams(dip(300), wrapContent)

            relativeLayout {
                button {
                    textResource = R.string.explain_add;
                    backgroundResource = R.drawable.activate_btn_bg;
                    textSize = 19f;

                    onClick {
                        // getActivity() is null once the fragment is detached; the is check then
                        // skips edit mode, and dismiss still runs.
                        val activity = getActivity();
                        if(activity is MainActivity)
                        {
                            setZoneEditMode(activity, true);
                        }
                        dismiss();
                    }

                    // Font padding is dropped so the label sits tighter inside the button.
                    includeFontPadding = false;
                }.lparams(matchParent, wrapContent) {
                    addRule(RelativeLayout.CENTER_HORIZONTAL);
                    // Order matters here: margin first sets all sides to 24dp, then
                    // horizontalMargin lowers left and right to 16dp, leaving 24dp above and
                    // below.
                    margin = dip(24);
                    horizontalMargin = dip(16);
                }
            }.lparams(dip(300), wrapContent)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle runs before super.onCreateDialog because the base class builds the dialog from
        // the style and theme set here.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTransparent)
        return super.onCreateDialog(savedInstanceState)
    }
}
