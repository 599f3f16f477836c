/*
 * Shows each family member as a list row where the user sets a proximity alert distance, picks
 * which geozones to be told about, and (unless the user's role flag is set) deletes the member.
 * getView builds a row's views once with Anko DSL and then rebinds them on every call, so reused
 * rows are rebound for whichever member they now show. Distance settings go to NearbyNotifier and
 * its preferences, zone choices to a per-member PrefsStore, and deletion goes through a confirm
 * dialog built by the nested listener classes. The companion functions are static handlers, so
 * bound listeners capture only the views and member they are given.
 */
package com.norleren.gl.view.acivity

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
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
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import app.family.sync.DatabaseSelector
import app.geoloc.R
import app.lorlarix.MemberMarker
import app.lorlarix.PrefsStore
import app.support.dismissSafely
import app.support.getKglFromActivity
import app.support.logThrowable

import com.norleren.gl.Containers.Member
import com.norleren.gl.nerbyUser.NearbyNotifier

import kotlin.math.roundToInt

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentTop
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.childrenSequence
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * The adapter's list is a copy of the family's member values taken at construction, so later
 * changes to the family map are not reflected here.
 */
class MembersAdapter(private val activity: Activity) : ArrayAdapter<Member>(activity, 0, activity.getKglFromActivity().family.members.values.toMutableList()) {

    /**
     * Builds the views only when no recycled view is passed in, then always rebinds photo, name,
     * distance, switch, zone checkboxes and delete handler from the current member.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val member = this.getItem(position)
        // A position with no item gets a blank placeholder instead of a bound row.
        if (member == null) {
            return View(parent.context)
        }

        // One radius, 16dp in pixels, is shared by the delete button's corner and the row
        // background so the two curves line up.
        val radius = activity.dip(16).toFloat()
        val disabledColor = ContextCompat.getColor(activity, R.color.colorDisabled)
        // Anko view creation runs only for a fresh row; a recycled view skips this block and keeps
        // its listeners, which the apply block below replaces.
        return (view ?: parent.context.verticalLayout {
            relativeLayout {
                imageView { id = R.id.member_photo }.lparams(dip(64), dip(64)){
                    centerVertically()
                    margin = dip(8)
                }
                textView { id = R.id.name; textSize = 18f }.lparams {
                    rightOf(R.id.member_photo)
                    centerVertically()
                }
                textView {
                    id = R.id.delete_all
                    textResource = R.string.button_delete_member
                    textColor = Color.WHITE
                    backgroundDrawable = GradientDrawable().apply {
                        // Radii come as x/y pairs per corner, starting at top-left and going
                        // clockwise, so indices 2 and 3 round only the top-right corner. That
                        // matches the button's place at the row's top-right.
                        cornerRadii = FloatArray(8) { if(it == 2 || it == 3) radius else 0f}
                        setColor(0xf76556.opaque)
                    }
                    gravity = Gravity.CENTER
                    // When the role flag is set the button stays INVISIBLE, so it still takes up
                    // its 64dp slot and the layout does not shift.
                    visibility = if (activity.getKglFromActivity().user.role) View.INVISIBLE else View.VISIBLE
                }.lparams(dip(64), dip(64)){
                    alignParentRight()
                    alignParentTop()
                }
            }

            // The screen width in pixels sizes the label (a third) and the distance field (a
            // seventh); for example a 1080px screen gives 360px and 154px.
            val displayMetrics = DisplayMetrics()
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels

            verticalLayout{
                // Numeric ids here and on the zone list are set by hand; the zone list's 105 is
                // what the bind step looks up.
                id = 112
                relativeLayout{
                    textView{
                        id = R.id.nearby_a
                        textResource = R.string.text_notify_me_about_nearby
                    }.lparams(wrapContent, wrapContent){
                        centerVertically()
                        marginStart = dip(16)
                        this.width = width/3
                    }
                    ankoView({ AppCompatEditText(it) }, 0){
                        id = R.id.nearby_distance
                        padding = dip(8)
                        minLines =2
                        setWidth(width/7)
                    }.lparams(wrapContent, matchParent){
                        horizontalMargin = dip(4)
                        rightOf(R.id.nearby_a)
                        centerVertically()
                    }

                    textView{
                        id = R.id.nearby_m
                        textResource = R.string.meters
                        minLines=2
                    }.lparams(wrapContent, wrapContent){
                        horizontalMargin = dip(2)
                        rightOf(R.id.nearby_distance)
                        centerVertically()
                    }

                    switch{
                        id = R.id.check_nearby_box
                    }.lparams(wrapContent, wrapContent){
                        rightOf(R.id.nearby_m)
                        marginEnd = dip(12)
                        centerVertically()
                        alignParentRight()
                    }

                }
            }.lparams(matchParent, wrapContent)

            // Geozone notification checkboxes, collapsed until the arrow is tapped
            val notifyList = verticalLayout{
                // Lookup key for this list when binding; the list starts at height 0, so it is
                // collapsed until animateList gives it a height.
                id = 105
                textView{
                    textResource = R.string.text_notify_me_about
                    gravity = Gravity.CENTER
                }.lparams(matchParent, wrapContent){}

                // One checkbox per zone, tagged with the zone's map key; the bind step reads that
                // tag as the preference key.
                activity.getKglFromActivity().zones.entries.forEach { (key, zone)->
                    ankoView({ AppCompatCheckBox(it) }, 0){
                        text = zone.name
                        tag = key
                    }.lparams(matchParent, wrapContent){
                        horizontalMargin = dip(8)
                    }
                }

            }.lparams(matchParent, 0)

            // The animator is kept in the arrow's tag so onExpandClick can get it back from the
            // clicked view alone.
            val expandButton = ankoView({ AppCompatImageView(it) }, 0){
                imageResource = R.drawable.ic_expand_more_white_24dp
                val anim = ValueAnimator()
                anim.duration = 1000
                // Only the animated fraction is used, so the int values are irrelevant beyond
                // letting the animator run for its 1000ms.
                anim.setIntValues(0)
                anim.interpolator = AccelerateDecelerateInterpolator()
                tag = anim
            }.lparams(matchParent, dip(36)){}

            // The disabled-colour background with the same radius is applied to the outer row
            // layout.
            backgroundDrawable = GradientDrawable().apply {
                setColor(disabledColor)
                cornerRadius =radius
            }

            // The listener captures this row's own list, which stays the same when the row is
            // reused for another member.
            expandButton.setOnClickListener { view -> onExpandClick(notifyList, view) }

        }).apply {

            // The load callback posts through runOnUiThread because the ImageView may only be
            // changed on the main thread.
            // The photo's tag names the member the row shows now, so that a late load for a member
            // the row showed before is dropped.
            findViewById<ImageView>(R.id.member_photo).tag = member.id
            // Loads are asynchronous; on a reused row the tag check discards a drawable meant for
            // the member shown earlier.
            MemberMarker(member.id!!, activity).load(
                {drawable -> activity.runOnUiThread { findViewById<ImageView>(R.id.member_photo).takeIf { it.tag == member.id }?.setImageDrawable(drawable) } },
                false
            )
            findViewById<TextView>(R.id.name).text = member.name
            // Distances are keyed per member id; with nothing stored the row shows 250 and the
            // alert counts as enabled.
            val dist = NearbyNotifier.preferences.getFloat("dist_${member.id}", 250f)
            val enabled = NearbyNotifier.preferences.getBoolean("is_dist_${member.id}",true)
            val distanceText = findViewById<EditText>(R.id.nearby_distance).apply {
                // The watcher of the member this row showed before goes first (it is kept in the tag).
                (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
                inputType = InputType.TYPE_CLASS_NUMBER
                isEnabled = enabled
                // A stored value at or below zero (the -1 written when alerts are switched off)
                // shows as 250; 312.7 shows as 312.
                setText(if(dist <= 0f) "250" else dist.toInt().toString())
                setSelection(length())
                // The new watcher is attached only after setText, so filling the field while
                // binding does not push a distance.
                tag = DistanceWatcher(member, this).also { addTextChangedListener(it) }
            }

            findViewById<Switch>(R.id.check_nearby_box).apply {
                // Clearing the listener first keeps setting isChecked from firing
                // onDistanceToggled for this or a previous member.
                setOnCheckedChangeListener(null)
                isChecked = NearbyNotifier.preferences.getBoolean("is_dist_${member.id}",true)
                setOnCheckedChangeListener { button, checked -> onDistanceToggled(distanceText, member, button, checked)}
            }

            // Zone choices are stored per member, keyed by zone key.
            val memberPrefs = PrefsStore(activity, member.id!!)

            val changeListener = CompoundButton.OnCheckedChangeListener { checkBox, checked -> onMemberCheckChanged(memberPrefs, checkBox, checked) }

            // Each zone checkbox gets the same detach, set, reattach order so binding never writes
            // a preference.
            findViewById<View>(105).childrenSequence().forEach {
                if (it is AppCompatCheckBox) {
                    it.setOnCheckedChangeListener(null)
                    val key = it.tag as String
                    it.isChecked = memberPrefs.getBoolean(key)
                    it.setOnCheckedChangeListener(changeListener)
                }
            }

            // When the role flag is set no handler is bound, though a reused row keeps whatever
            // handler it already had.
            if (!activity.getKglFromActivity().user.role)
                findViewById<View>(R.id.delete_all).setOnClickListener(DeleteClickListener(member,this@MembersAdapter))
        }
    }

    companion object {
        /**
         * Stores the checkbox's state under its zone key, taken from the tag set when the row was
         * built.
         */
        private fun onMemberCheckChanged(
            memberPrefs: PrefsStore,
            checkBox: CompoundButton,
            checked: Boolean
        ) {
            memberPrefs.putBoolean(checkBox.tag as String, checked)
        }

        private fun onDistanceToggled(
            editText: EditText,
            member: Member,
            button: CompoundButton,
            checked: Boolean
        ) {
            // Turning on re-enables the field, stores the flag and pushes the field's current
            // number.
            if (checked) {
                editText.isEnabled = true
                NearbyNotifier.preferences.edit().putBoolean("is_dist_${member.id}", true).apply()
                // An empty field keeps the stored distance, as the watcher does.
                editText.text.toString().toFloatOrNull()?.let { NearbyNotifier.setNewDistance(member.id!!, it) }
            } else {
                editText.isEnabled = false
                NearbyNotifier.preferences.edit().putBoolean("is_dist_${member.id}", false).apply()
                // A distance of -1 is what marks the alert as off.
                NearbyNotifier.setNewDistance(member.id!!, -1f)
            }
        }

        private fun onExpandClick(list: LinearLayout, view: View?) {
            // The clicked view must be the arrow holding its animator in the tag; anything else is
            // ignored.
            val expand = view as? AppCompatImageView ?: return
            val anim = expand.tag as? ValueAnimator ?: return
            // Clicks during a running animation are ignored so the direction is not reread halfway
            // through.
            if (anim.isRunning) return
            // The direction is chosen once per click: a list with any height collapses, a list at
            // zero height expands.
            val expanded = list.layoutParams.height > 0
            anim.addUpdateListener { animateList(list, expanded, expand, it) }
            anim.start()
        }

        private fun animateList(
            list: LinearLayout,
            expanded: Boolean,
            expand: AppCompatImageView,
            anim: ValueAnimator
        ) {
            // The full content height is measured on each frame, so zones added to the list are
            // still covered.
            list.measure(matchParent, wrapContent)
            val measuredHeight = list.measuredHeight
            // For a 300px list at fraction 0.25, collapsing gives percentage 0.75, so height 225px
            // and the arrow at 135 degrees.
            val percentage = if(expanded) 1-anim.animatedFraction else anim.animatedFraction
            val height = measuredHeight * percentage
            list.layoutParams = LinearLayout.LayoutParams(matchParent, height.roundToInt())
            // The arrow flips from 0 to 180 degrees as the list opens and back as it closes.
            expand.rotationX = 180*percentage
        }
    }

    /**
     * Shows the confirmation dialog for this row's member when the delete button is tapped.
     */
    private class DeleteClickListener(private val member:Member,private val adapter:MembersAdapter):(View)->Unit{
        override fun invoke(view: View) = showDeleteDialog(view)
        private fun showDeleteDialog(v: View) {
            v.context.alert(DeleteDialogBuilder(v,member,adapter)).show()
        }
    }
    /**
     * Fills in the Anko alert: a title, a message naming the member, and yes/no buttons.
     */
    private class DeleteDialogBuilder(private val v: View,private val member:Member,private val adapter: MembersAdapter):(AlertBuilder<DialogInterface>)->Unit{
        override fun invoke(alert: AlertBuilder<DialogInterface>) = buildDialog(alert)

        private fun buildDialog(alert: AlertBuilder<DialogInterface>) {
            alert.titleResource = R.string.button_delete_member
            alert.message = v.context.getString(R.string.confirm_deletion, member.name)
            // Only the positive button leads to deletion; the negative one just dismisses.
            alert.positiveButton(android.R.string.yes, ConfirmDeleteListener(adapter, member))
            alert.negativeButton(android.R.string.no, CancelDeleteListener)
        }
    }

    private class ConfirmDeleteListener(private val adapter: MembersAdapter,private val member:Member):(DialogInterface)->Unit{
        override fun invoke(dialog: DialogInterface) = onConfirm(dialog)
        private fun onConfirm(dialog:DialogInterface) {
            // Path is families/<familyKey>/members2/<memberId> in the database from getReference2.
            val members2Ref =
                DatabaseSelector.getReference2().child("families").child(adapter.activity.getKglFromActivity().familyKey)
                    .child("members2").child(member.id!!)

            // Removal is asynchronous; a failure is only logged, and the local id below is removed
            // without waiting for the result.
            members2Ref.removeValue().addOnFailureListener { logError(it) }

            // The member's id is dropped from the in-memory family; this adapter's own list is a
            // separate copy and keeps the row.
            adapter.activity.getKglFromActivity().family.ids.remove(member.id!!)
            dialog.dismissSafely()
        }

        private fun logError(e: Exception) {
            e.logThrowable()
        }
    }

    /**
     * A single shared instance, since cancelling needs no member or adapter.
     */
    private object CancelDeleteListener : (DialogInterface)->Unit{
        override fun invoke(dialog: DialogInterface) = onCancel(dialog)

        private fun onCancel(dialog:DialogInterface) {
            dialog.dismissSafely()
        }
    }

    /**
     * Pushes the field's number to NearbyNotifier as the user types; one watcher is tied to one
     * member and field, and getView swaps it out on reuse.
     */
    class DistanceWatcher(private val member: Member,private val text:EditText) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            try{
                // Text that does not parse, such as an empty field, throws inside the try and is
                // only logged, so no distance is sent.
                NearbyNotifier.setNewDistance(member.id!!, text.text.toString().toFloat())
            } catch (e: Exception) { Log.d("change_test","error is" + e.localizedMessage) }
        }
        /**
         * Also pushes on every text change, so one edit reaches setNewDistance from both this
         * callback and afterTextChanged.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            try{
                NearbyNotifier.setNewDistance(member.id!!,text.text.toString().toFloat())
                if(text.text == null){
                    NearbyNotifier.setNewDistance(member.id!!,-1f)
                }
            } catch (e: Exception) { Log.d("change_test","error is" + e.localizedMessage) }
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    }
}
