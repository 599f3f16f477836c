/*
 * Builds a member list screen whose adapter is refilled from the family's members map whenever a
 * member moves or is renamed, while membersListener copies incoming snapshots into the matching
 * Member objects held by the family. onCreate works in a fixed order: the layout creates the
 * toolbar and the adapter, the action bar then gets a custom header, and only afterwards do attach
 * and FamilySync.loadMembers start the callbacks. onDestroy calls detach to end them. The add menu
 * item opens either an invite sheet or a premium prompt, depending on how many member ids the
 * family has.
 */
package com.norleren.gl.view.acivity

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.KGL
import app.billing4.InviteBottomSheet
import app.drawer.PremiumDialog
import app.family.sync.FamilySync
import app.geoloc.R
import app.support.getBackArrowIcon
import app.support.getKglFromActivity
import app.support.logTaskError
import com.norleren.gl.Containers.Member
import drawables.GradientBackground
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.listView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.verticalLayout

/**
 * Lists family members and keeps the list in step through the FamilySync callbacks.
 */
class MembersActivity : AppCompatActivity(), FamilySync {

    /**
     * While true, membersListener stays registered after each update; once false, the next
     * snapshot it receives is applied and the listener then removes itself from that reference.
     */
    override var isLoading = true
    /**
     * With a value of 1, any family that already has one or more ids and no premium access gets
     * the premium dialog instead of the invite sheet.
     */
    private val maxMembers = 1

    private val membersListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            // Snapshots whose key has no member, or that do not parse as Member, are ignored.
            val member = kgl?.family?.get(snapshot.key!!) ?: return
            val memberData = snapshot.getValue(Member::class.java)
                ?: return
            // The parsed value goes to the family's existing Member for that key; the adapter is
            // not notified here.
            member.update(memberData)
            if (!isLoading) snapshot.ref.removeEventListener(this)
        }

        override fun onCancelled(error: DatabaseError) {
            error.logTaskError()
        }
    }

    override val userListener: ValueEventListener
        get() = membersListener

    /**
     * The getter always reads the KGL from the activity and the setter discards its argument, so
     * assignments made through FamilySync have no effect.
     */
    override var kgl: KGL?
        get() = getKglFromActivity()
        set(value) {}

    override fun watchMember(id: String) = watchUser(id)

    /**
     * Builds a Member carrying only the id and routes it through onMemberMoved, which rebuilds the
     * whole list from family.members; the id itself is used only for the log line.
     */
    override fun unwatchMember(id: String) = onMemberMoved(Member().apply { this.id = id })

    /**
     * Leaves the adapter unchanged; within this class the list is rebuilt only in onMemberMoved
     * and onMemberRenamed.
     */
    override fun onMemberAdded(m: Member) {}

    override fun onMemberMoved(m: Member) {
        // Clears and refills from a list copied out of the members map, so removed entries drop
        // out and row order follows the map's iteration order.
        membersAdapter.clear()
        membersAdapter.addAll(getKglFromActivity().family.members.values.toList())
        membersAdapter.notifyDataSetChanged()
        Log.wtf("Deleted member", m.id)
    }

    override fun onMemberRenamed(m: Member) {
        membersAdapter.clear()
        membersAdapter.addAll(getKglFromActivity().family.members.values.toList())
        membersAdapter.notifyDataSetChanged()
        Log.wtf("New member", m.id)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        relativeLayout {
            verticalLayout {
                val toolbar = ankoView({ Toolbar(it) }, 0) {}
                setSupportActionBar(toolbar)
                backgroundDrawable = GradientBackground()
                listView {
                    // With no divider drawable, the 16dp dividerHeight acts as blank spacing
                    // between rows, and enabling header and footer dividers adds the same gap
                    // beside the spacer views.
                    divider = null
                    dividerHeight = dip(16)
                    setHeaderDividersEnabled(true)
                    setFooterDividersEnabled(true)
                    // spacer shown above and below the list
                    addHeaderView(View(this@MembersActivity).apply { minimumHeight = dip(8) })
                    addFooterView(View(this@MembersActivity).apply { minimumHeight = dip(8) })
                    // membersAdapter is assigned here, before attach and
                    // loadFamily, so their callbacks find it set.
                    adapter = MembersAdapter(this@MembersActivity).also { membersAdapter = it }
                }.lparams(matchParent, matchParent) {
                    margin = dip(16)
                }
            }.lparams(matchParent, matchParent)
        }
        // Inflated with no parent, so the layout's own root params are not applied; the
        // ActionBar.LayoutParams below size and centre it instead.
        val customView: View = layoutInflater.inflate(R.layout.header_main_dashboard, null)

        // Depends on setSupportActionBar having run inside the layout block above.
        supportActionBar!!.apply {
            setDisplayShowHomeEnabled(true)
            // setDisplayOptions replaces the whole option set, so the up arrow has to be enabled
            // after it, as done below.
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            val params = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            setCustomView(customView, params)
            customView.findViewById<TextView>(R.id.group_name).text =
                resources.getString(R.string.members_header)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(this@MembersActivity.getBackArrowIcon())
            setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(this@MembersActivity, R.color.transparent)
                )
            )
        }

        attach()

        FamilySync.loadMembers(getKglFromActivity())

    }
    private lateinit var membersAdapter: MembersAdapter
    /**
     * Premium users always get the invite sheet whatever the count, because the second condition
     * fails for them.
     */
    private fun showAddMemberDialog() {
        // ids.size counts every member id of the family, not only the members map shown in the list.
        if(getKglFromActivity().family.ids.size >= maxMembers && !KGL.isPremium()) {
            PremiumDialog(R.string.premium_access_required_message)
                .show(this.fragmentManager, "")
        } else InviteBottomSheet().show(this.supportFragmentManager, "ModalBottomSheet")
    }

    /**
     * Calls detach after super.onDestroy, undoing the attach made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.detach()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_menu, menu)
        return true
    }

    /**
     * Every item other than add_item, including the home-as-up arrow, goes back; returning true
     * marks each selection as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_item -> { showAddMemberDialog() }
            else -> onBackPressed()
        }
        return true
    }
}
