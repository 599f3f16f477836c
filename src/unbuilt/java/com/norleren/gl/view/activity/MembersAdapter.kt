/*
 * Builds one list row per member of the current family entirely in code: an icon, the name, a
 * delete control, optional distance-alert controls and a collapsible set of setting checkboxes.
 * The adapter's data is a copy of the family's member map taken at construction. getView builds
 * the view tree only when no recycled view is supplied, then on every call rebinds the
 * member-specific parts: icon, name, checkbox states and listeners, distance controls and the
 * delete action. Distance edits and switch flips go to NearbyNotifier and its preferences keyed by
 * member id, checkbox flips go to MemberSettings, and the arrow drives toggleList and animateList
 * to open or close the settings list.
 */
package com.norleren.gl.view.activity

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.norleren.gl.Containers.RoomMember
import com.norleren.gl.R
import com.norleren.gl.backend.user.UserData
import com.norleren.gl.nerbyUser.NearbyNotifier

import data.DatabaseHolder
import data.load

import extensions.bindClick

import model.ImageRequest
import model.MemberSettings

import p8.a_2
import p8.b_2
import p8.c_2
import p8.f_2
import p8.p_2
import p8.q_2
import p8.r_2
import p8.s_2
import p8.w_2
import p8.z_2

import utils.AppHelper
import utils.log

import kotlin.math.roundToInt

/**
 * Resource id 0 is passed because the overridden getView builds every row itself instead of
 * inflating a layout. The member values are copied with toMutableList, so members later added to
 * or removed from the family's map do not appear in this adapter's list.
 */
class MembersAdapter(private val activity: Activity) :
    ArrayAdapter<RoomMember>(activity, 0, AppHelper.app(activity).getFamily().members.values.toMutableList()) {

    /**
     * Recycled rows are found again through the ids set while building (member_icon, member_title,
     * member_delete, 105, 112 and the distance ids), so the building branch and the rebinding code
     * after it must agree on those ids.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A position with no item returns a bare View instead of throwing.
        val member = getItem(position) ?: return View(parent.context)

        // Despite its name, this value is used below as the corner radius of the delete control
        // and of the row background.
        val padding = r_2.a(activity, 16)
        val color = ContextCompat.getColor(activity, R.color.details_color)

        val view: View
        if (convertView == null) {
            val context = parent.context
            val internals = r8.a_2.a
            val createdView = a_2.d.a().invoke(internals.l(context, 0))

            // Header: member icon, name and delete button
            val header = c_2.r.d().invoke(internals.l(internals.g(createdView), 0))
            val widgets = b_2.X
            val icon = widgets.d().invoke(internals.l(internals.g(header), 0))
            icon.id = R.id.member_icon
            internals.c(header, icon)
            val iconParams = RelativeLayout.LayoutParams(r_2.a(header.context, 64), r_2.a(header.context, 64))
            p_2.d(iconParams, r_2.a(header.context, 8))
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL)
            icon.layoutParams = iconParams

            val title = widgets.i().invoke(internals.l(internals.g(header), 0))
            title.id = R.id.member_title
            title.textSize = 18.0F
            internals.c(header, title)
            val titleParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.member_icon)
            titleParams.addRule(RelativeLayout.CENTER_VERTICAL)
            title.layoutParams = titleParams

            // The delete control is a text widget labelled with the remove_member string, not an
            // image button.
            val deleteButton = widgets.i().invoke(internals.l(internals.g(header), 0))
            deleteButton.id = R.id.member_delete
            w_2.h(deleteButton, R.string.remove_member)
            w_2.g(deleteButton, -1)
            val deleteBackground = GradientDrawable()
            // Only the top-right corner is rounded
            deleteBackground.cornerRadii = FloatArray(8) { if (it != 2 && it != 3) 0.0F else padding.toFloat() }
            deleteBackground.setColor(s_2.a(0xF75656))
            q_2.a(deleteButton, deleteBackground)
            deleteButton.gravity = Gravity.CENTER
            // INVISIBLE rather than GONE keeps the 64-unit slot reserved when the current user's
            // role flag is true; the click handler further down is likewise attached only when
            // that flag is false.
            deleteButton.visibility =
                if (AppHelper.app(activity).getCurrentUser().role) View.INVISIBLE else View.VISIBLE
            internals.c(header, deleteButton)
            val deleteParams = RelativeLayout.LayoutParams(r_2.a(header.context, 64), r_2.a(header.context, 64))
            deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            deleteParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            deleteButton.layoutParams = deleteParams
            internals.c(createdView, header)

            // The screen width in pixels sizes the distance controls: the title gets a third and
            // the input a seventh, e.g. on a 1080-pixel-wide screen 360 and 154 pixels (integer
            // division).
            val metrics = DisplayMetrics()
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
            val widthPixels = metrics.widthPixels

            // Whether a row has distance controls is settled once, when it is built; the recycled
            // branch therefore looks for id 112 instead of reading this setting again.
            if (UserData.isDistanceAlertEnabled()) {
                val distanceRow = a_2.d.a().invoke(internals.l(internals.g(createdView), 0))
                // The literal id 112 marks the distance block so a recycled row can be checked for
                // it.
                distanceRow.id = 112
                val distanceLayout = c_2.r.d().invoke(internals.l(internals.g(distanceRow), 0))

                val distanceTitle = widgets.i().invoke(internals.l(internals.g(distanceLayout), 0))
                distanceTitle.id = R.id.distance_title
                w_2.h(distanceTitle, R.string.notify_distance)
                internals.c(distanceLayout, distanceTitle)
                val distanceTitleParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                distanceTitleParams.marginStart = r_2.a(distanceLayout.context, 16)
                distanceTitleParams.addRule(RelativeLayout.CENTER_VERTICAL)
                distanceTitleParams.width = widthPixels / 3
                distanceTitle.layoutParams = distanceTitleParams

                val distanceInput = AppCompatEditText(internals.l(internals.g(distanceLayout), 0))
                distanceInput.id = R.id.max_distance
                q_2.b(distanceInput, r_2.a(distanceInput.context, 8))
                distanceInput.minLines = 2
                distanceInput.width = widthPixels / 7
                internals.c(distanceLayout, distanceInput)
                val distanceInputParams = RelativeLayout.LayoutParams(p_2.b(), p_2.a())
                distanceInputParams.addRule(RelativeLayout.RIGHT_OF, R.id.distance_title)
                distanceInputParams.addRule(RelativeLayout.CENTER_VERTICAL)
                p_2.c(distanceInputParams, r_2.a(distanceLayout.context, 4))
                distanceInput.layoutParams = distanceInputParams

                val distanceUnits = widgets.i().invoke(internals.l(internals.g(distanceLayout), 0))
                distanceUnits.id = R.id.distance_units
                w_2.h(distanceUnits, R.string.meters)
                distanceUnits.minLines = 2
                internals.c(distanceLayout, distanceUnits)
                val distanceUnitsParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                p_2.c(distanceUnitsParams, r_2.a(distanceLayout.context, 2))
                distanceUnitsParams.addRule(RelativeLayout.RIGHT_OF, R.id.max_distance)
                distanceUnitsParams.addRule(RelativeLayout.CENTER_VERTICAL)
                distanceUnits.layoutParams = distanceUnitsParams

                val distanceSwitch = widgets.h().invoke(internals.l(internals.g(distanceLayout), 0))
                distanceSwitch.id = R.id.is_on_distance
                internals.c(distanceLayout, distanceSwitch)
                val distanceSwitchParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                distanceSwitchParams.addRule(RelativeLayout.RIGHT_OF, R.id.distance_units)
                distanceSwitchParams.marginEnd = r_2.a(distanceLayout.context, 12)
                distanceSwitchParams.addRule(RelativeLayout.CENTER_VERTICAL)
                distanceSwitchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                distanceSwitch.layoutParams = distanceSwitchParams

                internals.c(distanceRow, distanceLayout)
                internals.c(createdView, distanceRow)
                distanceRow.layoutParams = LinearLayout.LayoutParams(p_2.a(), p_2.b())
                // Binds the controls of a freshly built row; recycled rows are bound again in the
                // else branch.
                bindDistanceControls(createdView, member)
            }

            // Collapsible list of per-member settings
            val settingsList = a_2.d.a().invoke(internals.l(internals.g(createdView), 0))
            // The literal id 105 lets the rebinding code find this list and walk its checkboxes.
            settingsList.id = 105
            val settingsTitle = b_2.X.i().invoke(internals.l(internals.g(settingsList), 0))
            w_2.h(settingsTitle, R.string.member_settings)
            settingsTitle.gravity = Gravity.CENTER
            internals.c(settingsList, settingsTitle)
            settingsTitle.layoutParams = LinearLayout.LayoutParams(p_2.a(), p_2.b())
            // One checkbox per entry of settingOptions: the entry's name is the label and its key
            // goes into the tag, which later names the setting in MemberSettings.
            for ((key, value) in AppHelper.app(activity).settingOptions) {
                val box = AppCompatCheckBox(internals.l(internals.g(settingsList), 0))
                box.text = value.name
                box.tag = key
                internals.c(settingsList, box)
                val boxParams = LinearLayout.LayoutParams(p_2.a(), p_2.b())
                p_2.c(boxParams, r_2.a(settingsList.context, 8))
                box.layoutParams = boxParams
            }
            internals.c(createdView, settingsList)
            // Height 0 starts the list collapsed; toggleList reads any height above 0 as open.
            settingsList.layoutParams = LinearLayout.LayoutParams(p_2.a(), 0)

            val arrow = AppCompatImageView(internals.l(internals.g(createdView), 0))
            w_2.e(arrow, R.drawable.ic_arrow_down)
            // The animator runs for 1000 ms and is stored in the arrow's tag, so toggleList can
            // reach it from the clicked view and check whether it is still running.
            val rotateAnim = ValueAnimator()
            rotateAnim.setDuration(1_000)
            rotateAnim.setIntValues(0)
            rotateAnim.setInterpolator(AccelerateDecelerateInterpolator())
            arrow.setTag(rotateAnim)
            arrow.setOnClickListener { toggleList(settingsList, it) }
            internals.c(createdView, arrow)
            arrow.setLayoutParams(LinearLayout.LayoutParams(
                p_2.a(), r_2.a(createdView.context, 36)
            ))

            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(color)
            gradientDrawable.setCornerRadius(padding.toFloat())
            q_2.a(createdView, gradientDrawable)

            internals.b(context, createdView)
            view = createdView
        } else {
            view = convertView
            // A recycled row's distance controls are bound to the member it shows now.
            if (view.findViewById<View>(112) != null) bindDistanceControls(view, member)
        }

        // The icon loads asynchronously, and the callback hops to the UI thread before touching
        // the view. A null member id throws here.
        // The icon's tag names the member the row shows now; a late load for an earlier one is dropped.
        view.findViewById<ImageView>(R.id.member_icon).tag = member.id
        ImageRequest(member.id!!).load { drawable ->
            activity.runOnUiThread { view.findViewById<ImageView>(R.id.member_icon).takeIf { it.tag == member.id }?.setImageDrawable(drawable) }
        }
        (view.findViewById<TextView>(R.id.member_title)).setText(member.name)
        // A MemberSettings for this member id is created on each bind and captured by the
        // listener, so checkbox changes are written for the member the row shows now.
        val familySettings = MemberSettings(activity, member.id!!)
        val checkedListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
            onMemberSettingChanged(familySettings, button, isChecked)
        }
        val settingsList = view.findViewById<View>(105)
        for (check in z_2.a(settingsList)) {
            if (check is AppCompatCheckBox) {
                // The listener is removed before setChecked so that restoring the saved state does
                // not write it back through onMemberSettingChanged, possibly under the member the
                // row showed before; it is attached again afterwards.
                check.setOnCheckedChangeListener(null)
                check.setChecked(familySettings.isSettingOn(check.tag as String))
                check.setOnCheckedChangeListener(checkedListener)
            }
        }

        // The click handler is bound again on every call so that a recycled row's delete control
        // targets the member it now shows.
        if (!AppHelper.app(activity).getCurrentUser().role) {
            val deleteButton = view.findViewById<View>(R.id.member_delete)
            deleteButton.bindClick {
                f_2.c(it.context) {
                    f(R.string.remove_member)
                    c(it.context.getString(R.string.you_sure_you_want_remove, member.name))
                    e(android.R.string.yes) { dialog ->
                        val familyReference = DatabaseHolder.root().child("families")
                            .child(AppHelper.app(activity).familyId)
                        // The removal targets families/<familyId>/members2/<member id>; a failure
                        // is only logged, and the handler goes on to update local state and
                        // dismiss without waiting for the result.
                        familyReference.child("members2").child(member.id!!).removeValue()
                            .addOnFailureListener { error -> error.log() }
                        // The id is also dropped from the in-memory family's ids at once, before
                        // the database call has completed.
                        AppHelper.app(activity).getFamily().ids.remove(member.id!!)

                        AppHelper.dismissDialog(dialog)
                    }
                    g(android.R.string.no) { dialog -> AppHelper.dismissDialog(dialog) }
                }.a()
            }
        }

        return view
    }

    /**
     * Reads the member's saved distance and alert flag from NearbyNotifier.preferences under
     * "dist_<id>" and "is_dist_<id>", defaulting to 250 and true, fills the field and switch, then
     * installs new listeners. It serves new and recycled rows alike, so each control's earlier
     * listener is removed or cleared before values are set.
     */
    private fun bindDistanceControls(view: View, member: RoomMember) {
        val currentDistance = NearbyNotifier.preferences.getFloat("dist_" + member.id, 250.0F)
        val isRangedPushOn = NearbyNotifier.preferences.getBoolean("is_dist_" + member.id, true)

        val distance = view.findViewById<EditText>(R.id.max_distance)
        // The watcher of the member this row showed before goes first (it is kept in the tag).
        (distance.tag as? TextWatcher)?.let { distance.removeTextChangedListener(it) }
        distance.setInputType(InputType.TYPE_CLASS_NUMBER)
        distance.setEnabled(isRangedPushOn)

        // setText runs after the earlier watcher is removed and before the new one is added, so
        // filling the field writes nothing back. A stored value of 0 or less shows "250"; others
        // are truncated, e.g. 312.7 shows as "312".
        distance.setText(if (currentDistance <= 0) "250" else currentDistance.toInt().toString())
        // Puts the cursor after the last digit.
        distance.setSelection(distance.length())

        // Both text callbacks parse the whole field as a float and pass it to setNewDistance. An
        // empty field makes toFloat throw NumberFormatException, which is caught and logged, so
        // clearing the field writes no distance.
        distance.tag = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                try {
                    NearbyNotifier.setNewDistance(member.id!!, distance.getText().toString().toFloat())

                    if (distance.getText() == null) {
                        NearbyNotifier.setNewDistance(member.id!!, -1f)
                    }
                } catch (e: Exception) {
                    Log.d("change_test", "error is" + e.localizedMessage)
                }
            }

            override fun afterTextChanged(editable: Editable?) {
                try {
                    NearbyNotifier.setNewDistance(member.id!!, distance.getText().toString().toFloat())
                } catch (e: Exception) {
                    Log.d("change_test", "error is" + e.localizedMessage)
                }
            }
        }.also { distance.addTextChangedListener(it) }

        val distanceSwitch = view.findViewById<Switch>(R.id.is_on_distance)
        // Cleared before setChecked so restoring the saved flag does not run
        // onDistanceSwitchChanged, whose captured member may be the one this row showed before.
        distanceSwitch.setOnCheckedChangeListener(null)

        distanceSwitch.setChecked(NearbyNotifier.preferences.getBoolean("is_dist_" + member.id, true))
        distanceSwitch.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->
            onDistanceSwitchChanged(
                distance,
                member,
                compoundButton,
                isChecked
            )
        })
    }

    /**
     * Switching on enables the field, stores true under "is_dist_<id>" and sends the field's
     * current number if it parses; switching off disables the field, stores false and sends -1 as
     * the distance.
     */
    private fun onDistanceSwitchChanged(
        distanceInput: EditText,
        member: RoomMember,
        compoundButton: CompoundButton,
        isChecked: Boolean
    ) {
        if (isChecked) {
            distanceInput.setEnabled(true)
            NearbyNotifier.preferences.edit().putBoolean("is_dist_" + member.id, true).apply()
            // The field may be empty or not a number
            distanceInput.getText().toString().toFloatOrNull()?.let {
                NearbyNotifier.setNewDistance(member.id!!, it)
            }
        } else {
            distanceInput.setEnabled(false)
            NearbyNotifier.preferences.edit().putBoolean("is_dist_" + member.id, false).apply()
            NearbyNotifier.setNewDistance(member.id!!, -1f)
        }
    }

    /**
     * The setting key comes from the checkbox tag, set from settingOptions when the row was built,
     * so a box without a String tag would fail the cast.
     */
    private fun onMemberSettingChanged(
        familySettings: MemberSettings,
        compoundButton: CompoundButton,
        isChecked: Boolean
    ) {
        familySettings.setSettingOn(compoundButton.tag as String, isChecked)
    }

    companion object {
        /**
         * Returns without effect if the clicked view is not an AppCompatImageView, if its tag
         * holds no ValueAnimator, or while that animator is running, so a tap during the animation
         * is ignored.
         */
        private fun toggleList(list: LinearLayout, view: View) {
            val settingsArrow = view as? AppCompatImageView ?: return
            (settingsArrow.tag as? ValueAnimator)?.let { rotateAnim ->
                if (rotateAnim.isRunning()) return
                // The direction is fixed before the animation starts: a positive height means the
                // list is open and this run closes it.
                val isOpen = list.getLayoutParams().height > 0

                rotateAnim.addUpdateListener { animateList(list, isOpen, settingsArrow, it!!) }
                rotateAnim.start()
            }
        }

        private fun animateList(
            list: LinearLayout,
            isOpen: Boolean,
            settingsArrow: AppCompatImageView,
            animator: ValueAnimator
        ) {
            // Runs on each animation frame. The list is measured again each time to get its full
            // content height, which becomes the target for opening and the start point for
            // closing.
            list.measure(p_2.a(), p_2.b())
            val height = list.getMeasuredHeight()
            // The fraction grows from 0 to 1 and is reversed when closing; e.g. for a 300-pixel
            // list at fraction 0.25, opening gives 75 and closing gives 225.
            val value = height * (if (isOpen) 1 - animator.getAnimatedFraction() else animator.getAnimatedFraction())
            list.setLayoutParams(LinearLayout.LayoutParams(p_2.a(), value.roundToInt()))
            // The arrow's X rotation follows the same fraction, turning from 0 to 180 degrees
            // while opening and back from 180 to 0 while closing.
            settingsArrow.setRotationX(180 * (if (isOpen) 1 - animator.getAnimatedFraction() else animator.getAnimatedFraction()))
        }
    }
}
