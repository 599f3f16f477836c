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
import compat.Drawables
import dsl.CustomViewFactories
import dsl.ViewFactories
import dsl.WidgetFactories
import dsl.backgroundResource
import dsl.dp
import dsl.endMargin
import dsl.matchParent
import dsl.startMargin
import dsl.textColor
import dsl.textResource
import dsl.wrapContent
import dslinternal.DslInternals
import listeners.onClick

/**
 * Explains geofences and offers to start adding one. The whole layout is built in code, so sizes
 * and margins below are the only place they are set.
 */
class GeofenceExplainDialog:DialogFragment(){
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        val activity = activity;

        // Each view is created from its factory, configured, added to its parent and only then given layout params.
        val dialogLayout = CustomViewFactories.linearLayoutFactory(DslInternals.wrapContext(activity, R.style.KidGeoLoc_Theme)).apply {
            // Centres each 300dp-wide section horizontally inside the root, whatever width the
            // dialog window gets.
            gravity = Gravity.CENTER_HORIZONTAL;
            background = Drawables.get(activity, R.drawable.bm_choice_dialog_bg);
            val titleContainer = ViewFactories.relativeLayoutFactory(DslInternals.wrapContext(DslInternals.contextOf(this), 0)).apply {
                val titleView = WidgetFactories.textViewFactory(DslInternals.wrapContext(DslInternals.contextOf(this), 0)).apply {
                    textSize = 26f;
                    textColor = Color.BLACK;
                    gravity = Gravity.CENTER;
                    setText(R.string.explain_geofence);
                }
                DslInternals.addView(this, titleView);
                titleView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, wrapContent).apply {
                    startMargin = dp(context, 16);
                    topMargin = dp(context, 24);
                    addRule(RelativeLayout.CENTER_IN_PARENT);
                }
            }
            DslInternals.addView(this, titleContainer);
            // Every section is fixed at 300dp wide and only heights wrap, so long text wraps
            // instead of widening the dialog.
            titleContainer.layoutParams = LinearLayout.LayoutParams(dp(context, 300), ViewGroup.LayoutParams.WRAP_CONTENT);

            val imageContainer = ViewFactories.relativeLayoutFactory(DslInternals.wrapContext(DslInternals.contextOf(this), 0)).apply {
                // The GIF request is prepared first and bound to the image view once it is laid out.
                val request = Glide.with(this).asGif()
                        .load(R.drawable.add_geozone);
                val imageView = WidgetFactories.imageViewFactory(DslInternals.wrapContext(DslInternals.contextOf(this), 0));
                DslInternals.addView(this, imageView);
                // The image is as tall as its container (150dp, set after this block), so
                // CENTER_IN_PARENT mainly centres it horizontally.
                imageView.layoutParams = RelativeLayout.LayoutParams(dp(context, 150), dp(context, 150)).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT);
                    topMargin = dp(context, 16);
                }
                request.into(imageView);
            }
            DslInternals.addView(this, imageContainer);
            imageContainer.layoutParams = LinearLayout.LayoutParams(dp(context, 300), dp(context, 150));

            val hintContainer = ViewFactories.relativeLayoutFactory(DslInternals.wrapContext(DslInternals.contextOf(this), 0)).apply {
                val hintView = WidgetFactories.textViewFactory(DslInternals.wrapContext(DslInternals.contextOf(this), 0)).apply {
                    gravity  = Gravity.CENTER;
                    textResource = R.string.text_time_to_add_zone;
                    textSize = 20f;
                    textColor = Color.DKGRAY;
                }
                DslInternals.addView(this, hintView);
                hintView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    startMargin = dp(context, 16);
                    endMargin = dp(context, 16);
                }
            }
            DslInternals.addView(this, hintContainer);
            hintContainer.layoutParams = LinearLayout.LayoutParams(dp(context, 300), wrapContent);

            val buttonContainer = ViewFactories.relativeLayoutFactory(DslInternals.wrapContext(DslInternals.contextOf(this), 0)).apply {
                val button = WidgetFactories.buttonFactory(DslInternals.wrapContext(DslInternals.contextOf(this), 0)).apply {
                    textResource = R.string.explain_add;
                    backgroundResource = R.drawable.activate_btn_bg;
                    textSize = 19f;

                    // Zone edit mode is switched on only when the host is MainActivity; the dialog
                    // is dismissed in every case.
                    onClick {
                        val activity = getActivity();
                        if(activity is MainActivity)
                        {
                            activity.setZoneEditMode(true);
                        }
                        dismiss();
                    }

                    // Drops the font's extra top and bottom padding so the label sits vertically
                    // centred on the button background.
                    includeFontPadding = false;
                }
                DslInternals.addView(this, button);
                // Fills the 300dp container minus 16dp start and 24dp end margins, e.g. 300 - 40 =
                // 260dp wide.
                button.layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    addRule(RelativeLayout.CENTER_HORIZONTAL);
                    endMargin = dp(context, 24);
                    startMargin = dp(context, 16);
                }
            }
            DslInternals.addView(this, buttonContainer);
            buttonContainer.layoutParams = LinearLayout.LayoutParams(dp(context, 300), wrapContent);
        }
        DslInternals.attachToActivity(activity, dialogLayout);
        return dialogLayout;
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Must run before super.onCreateDialog, which builds the Dialog with the style and theme
        // stored here. Set any later, they would not apply to this dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTransparent)
        return super.onCreateDialog(savedInstanceState)
    }
}
