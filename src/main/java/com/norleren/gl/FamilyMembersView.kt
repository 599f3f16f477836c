/*
 * Maintains a strip of family-member views for the map screen. addMember builds one vertical
 * column per member, tagged with an underscore plus the member id, holding an optional
 * walkie-talkie switch above a round-framed photo. updateWalkieState, setMemberPhoto and remove
 * find an existing column again by that tag. Tapping a photo drives the host BaseMapActivity
 * through its pendingMemberId, marker z-indexes, map camera and member dialog. The walkie switches
 * read and write the shared UserData.ignoredWtMemberIds set, and updateButtons appends the see-all
 * and add-member buttons the first time it finds them absent.
 */
package com.norleren.gl

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import android.os.Handler
import android.os.Looper
import app.geoloc.R
import org.jetbrains.anko.sdk27.listeners.onClick
import com.norleren.gl.Containers.Member
import com.norleren.gl.backend.user.UserData
import app.drawer.PremiumDialog
import kotlin.math.abs
import app.lorlarix.MemberMarker
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.opaque
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import sidebar.MemberList
import app.support.getKglFromActivity
import app.support.screenMinDimension
import app.support.isTablet
import app.support.toLatLng
import app.support.vibrateShort
import app.family.BaseMapActivity
import app.billing4.InviteBottomSheet

/**
 * Shows the family members as a row of icons, each with an optional walkie-talkie switch,
 * followed by the "see all" and "add member" buttons.
 */
class FamilyMembersView(private val familyView: LinearLayout) : MemberList {

    /**
     * Toggles whether one member's channel is open. The switch view's tag holds the current open
     * state as a Boolean, which addMember sets when it builds the switch, so the tag must be set
     * before the first click. A member with walkie-talkie disabled only gets a toast and keeps its
     * state.
     */
    private fun onWalkieClicked(member: Member, activity: BaseMapActivity, mid: String, view: View) {
        if (!member.isWtEnabled()) {
            Toast.makeText(view.context, R.string.toast_wt_disabled, Toast.LENGTH_SHORT).show()
            return
        } else {
            val newState = !(view.tag as Boolean)
            view.tag = newState
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrateShort()
            Toast.makeText(view.context, if (newState) R.string.channel_open else R.string.channel_close, Toast.LENGTH_SHORT).show()
            (view as AppCompatImageView).imageResource =
                    if (newState) R.drawable.ic_walkie_talkie_green
                    else R.drawable.ic_walkie_talkie_red
            // Members whose channel is closed are kept in the list
            if (newState){
                // Opening removes the id from the shared ignored set and closing adds it.
                // addMember and updateWalkieState choose red or green from this same set.
                UserData.ignoredWtMemberIds.remove(mid)
            } else UserData.ignoredWtMemberIds.add(mid)
        }
    }

    /**
     * Recolours an existing switch: gray when the member has walkie-talkie disabled, red when its
     * id is in the ignored set, green otherwise. Nothing happens if the column or the switch is
     * absent, for example when walkie-talkie was globally off at add time. The Boolean tag that
     * onWalkieClicked reads is left unchanged.
     */
    override fun updateWalkieState(member: Member) {
        val item = familyView.findViewWithTag<LinearLayout>("_" + member.id)
        item?.let {
            val walkie = it.findViewById<AppCompatImageView?>(R.id.walkie_switcher)
            walkie?.let { im ->
                im.imageResource =
                        if (member.isWtEnabled().not()) R.drawable.ic_walkie_talkie_gray
                        else if (member.id in UserData.ignoredWtMemberIds) R.drawable.ic_walkie_talkie_red
                        else R.drawable.ic_walkie_talkie_green
            }
        }

    }

    override fun addMember(member: Member) {
        // Members without an id are skipped. The return inside these inline lambdas leaves
        // addMember itself, so a context that is not a BaseMapActivity also adds nothing.
        member.id?.let {mid->
            val context = familyView.context
            val activity = context as? BaseMapActivity ?: return
            val photoSize = if (activity.isTablet().not()) {
                // On phones, six icons share the shorter screen side. For example, with a 1080 px
                // side and dip(4) = 12 px: (1080 - 12) / 6 = 178, minus 12 gives a 166 px photo.
                // Tablets use a fixed 64 dp.
                val iconSize = ((activity.screenMinDimension - activity.dip(4)) / 6)
                iconSize - activity.dip(4)
            }
            else activity.dip(64)

            // The inner photo layout carries the bare id as its tag, and findViewWithTag also
            // searches descendants, so a member already shown is not added twice.
            if (familyView.findViewWithTag<View>(mid) != null) return
            familyView.verticalLayout {
                tag = "_" +mid
                orientation = LinearLayout.VERTICAL
                if (UserData.walkieTalkieEnabled){
                    ankoView({ AppCompatImageView(it) }, 0) {
                        id = R.id.walkie_switcher
                        imageResource =
                                if (mid in UserData.ignoredWtMemberIds) R.drawable.ic_walkie_talkie_red
                                else R.drawable.ic_walkie_talkie_green
                        // Stores the open state that onWalkieClicked flips; it matches the icon
                        // chosen just above.
                        tag = mid !in UserData.ignoredWtMemberIds

                        setOnClickListener {
                            onWalkieClicked(member, activity, mid, it)
                        }
                        padding = dip(4)
                    }.lparams(
                        matchParent,
                        dip(24)
                    )
                }
                relativeLayout {
                    tag = mid
                    val photoImage = imageView { id = R.id.member_photo }.lparams(
                        photoSize,
                        photoSize
                    ) {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                    MemberMarker(member.id!!, activity).load({
                        // The loader may call back off the main thread. The view is only touched
                        // on the main looper, either directly or through a posted task.
                        if (Looper.myLooper() == Looper.getMainLooper()) photoImage.setImageDrawable(it)
                        else Handler(Looper.getMainLooper()).post { photoImage.setImageDrawable(it) }
                    })

                    view {
                        background = GradientDrawable().apply {
                            // Draws a ring the size of the photo on top of it; opaque forces full
                            // alpha on the colour.
                            setStroke(dip(2), 0x5EF7.opaque)
                            shape = GradientDrawable.OVAL
                        }
                    }.lparams(
                        photoSize,
                        photoSize
                    )
                    onClick {
                        activity.mapLayers?.markers?.get(member.id!!)?.bounce()

                        if (activity.memberDialog.isShowing) activity.memberDialog.updateMember(member)

                        val layers = activity.mapLayers ?: return@onClick
                        val marker = layers.markers[mid]
                        // A second click on the selected member resets its marker to the normal layer
                        if (activity.pendingMemberId != member.id) {
                            // Selecting a different member raises its marker above the rest and
                            // drops the previously selected marker back to 0.
                            marker?.setZIndex(999f)
                            activity.pendingMemberId?.let { pendingId -> layers.markers[pendingId]?.setZIndex(0f) }
                            activity.pendingMemberId = member.id
                        }
                        else {
                            marker?.setZIndex(0f)
                            activity.pendingMemberId = null
                        }
                        Log.wtf("Clicked member", member.id)

                        val loc = member.location?.toLatLng()

                        if (loc != null) {

                            val center = activity.uniMap?.center
                            if (center != null) {
                                // The camera counts as already on the member when both coordinates
                                // differ by less than 0.00001 degrees, and only then does the
                                // dialog open on this path. If the toggle above just cleared the
                                // selection, it is restored, so the marker is raised again
                                // whenever the dialog opens.
                                if (abs(center.latitude - loc.latitude) < 0.00001f &&
                                    abs(center.longitude - loc.longitude) < 0.00001f
                                ) {
                                    activity.memberDialog.showFor(member)
                                    if(activity.pendingMemberId == null){
                                        activity.pendingMemberId = member.id
                                        layers.markers[mid]?.setZIndex(999f)
                                    }
                                }


                                val map = activity.uniMap ?: return@onClick
                                // Below this zoom value centerOn is used; at or above it, only the
                                // centre is moved. Either way the fallback below is skipped.
                                if (map.zoom < 15.439258f) map.centerOn(loc)
                                else map.center = loc
                                return@onClick
                            }
                        }
                        // Reached when the member has no location or the map reports no centre.
                        // The dialog opens at once, and a selection cleared by the toggle is
                        // raised again.
                        activity.memberDialog.showFor(member)
                        if(activity.pendingMemberId == null){
                            activity.pendingMemberId = member.id
                            layers.markers[mid]?.setZIndex(999f)
                        }
                    }
                }.lparams(
                    photoSize,
                    photoSize
                ) {
                    leftMargin = dip(4)
                }
            }
            // Runs after every add so that the buttons exist and the see-all visibility follows
            // the child count.
            updateButtons()
        }
    }

    override fun addControlButtons() {
        val activity = familyView.context as? BaseMapActivity ?: return
        val buttonSize = if (activity.isTablet().not()) {
            // Same sizing idea as the photos, but without subtracting the gap before dividing; for
            // example, 1080 / 6 - 12 = 168 px.
            activity.screenMinDimension / 6 - activity.dip(4)
        }
        else activity.dip(64)

        familyView.imageView {
            id = R.id.see_all_button
            background = ContextCompat.getDrawable(activity, R.drawable.ic_show_all)
            layoutParams = LinearLayout.LayoutParams(
                buttonSize,
                buttonSize
            ).apply {
                leftMargin = context.dip(4)
            }
            // The icon is set as the background, and the ring is drawn as the image on top of it.
            setImageDrawable(GradientDrawable().apply {
                setStroke(context.dip(2), 0x5EF7.opaque)
                shape = GradientDrawable.OVAL
            })
            onClick {
                activity.fitCameraToMembers()
            }
        }
        familyView.imageView {
            id = R.id.show_add_member
            background = ContextCompat.getDrawable(activity, R.drawable.ic_add_member_framed)
            layoutParams = LinearLayout.LayoutParams(
                buttonSize,
                buttonSize
            ).apply {
                leftMargin = context.dip(4)
            }
            setImageDrawable(GradientDrawable().apply {
                setStroke(context.dip(2), 0x5EF7.opaque)
                shape = GradientDrawable.OVAL
            })
            // Sets the initial visibility; updateButtons applies the same flag again later.
            visibility = if (UserData.showAddMember.not()) View.GONE
            else View.VISIBLE
            onClick {
                // Once the family has at least one entry, users for whom KGL.isPremium() is false
                // get the premium dialog instead of the invite sheet. An empty family always
                // reaches the invite sheet, and the member dialog is dismissed in both cases.
                if(activity.getKglFromActivity().family.size >= 1 && KGL.isPremium().not()){
                    PremiumDialog(R.string.explanation_premium_members).show(activity.fragmentManager, "")
                } else {
                    InviteBottomSheet().show(
                        activity.supportFragmentManager,
                        "ModalBottomSheet"
                    )
                }
                activity.memberDialog.dismiss()
            }
        }
    }

    override fun setMemberPhoto(member: Member, img: Drawable) {
        // Finds the member's column by its underscore tag, then the photo inside it. A missing
        // column or photo is silently ignored.
        familyView.findViewWithTag<LinearLayout>("_" + member.id)?.findViewById<ImageView?>(R.id.member_photo)
                ?.setImageDrawable(img)
    }

    /**
     * The see-all button is hidden while the strip has fewer than three direct children. The two
     * buttons count among them, so one member column plus both buttons makes three and shows it.
     */
    override fun updateButtons() {
        familyView.findViewById<ImageView?>(R.id.see_all_button)?.let {
            it.visibility = if (familyView.childCount < 3) View.GONE
            else View.VISIBLE
        }
                ?: run {
                    // The control buttons are created on first use
                    addControlButtons()
                    // The recursive call now finds the buttons and sets both visibilities, and
                    // then this call returns. As a result, the non-null lookup below only runs
                    // once the buttons exist.
                    updateButtons()
                    return
                }
        familyView.findViewById<ImageView>(R.id.show_add_member).visibility =
                if (UserData.showAddMember) View.VISIBLE else View.GONE
    }


    override fun remove(id: String) {
        // Removes the whole column, switch and photo together, using the underscore tag set in
        // addMember.
        familyView.removeView(familyView.findViewWithTag("_$id"))
    }

    override fun setVisible(visible: Boolean) {
        // Hides with GONE, so the strip also gives up its layout space.
        familyView.visibility = if (visible) View.VISIBLE else View.GONE
    }

}
