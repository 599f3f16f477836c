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
import com.norleren.gl.R
import com.norleren.gl.Containers.RoomMember
import database.FamilyKeyStore
import dialogs.MessageDialog
import drawables.GradientBackground
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.listView
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.verticalLayout
import sheets.AddMemberSheet
import utils.AppHelper
import utils.CrashReporter

/**
 * Lists family members and keeps the list in step through the FamilyKeyStore callbacks.
 */
class MembersActivity : AppCompatActivity(), FamilyKeyStore {

    private var active = true
    /**
     * With 1, a non-pro user gets the premium dialog as soon as any container exists.
     */
    private val maxMembers = 1

    private val membersListener = object : ValueEventListener {
        override fun onDataChange(p0: DataSnapshot) {
            // Snapshots whose key has no container, or that do not parse as RoomMember, are
            // ignored.
            val f = getKgl()?.containers?.get(p0.key!!) ?: return
            val memberData = p0.getValue(RoomMember::class.java)
                ?: return
            f.update(memberData)
            // After listening is switched off, each listener removes itself on its next delivery.
            if (!isListening()) p0.ref.removeEventListener(this)
        }

        override fun onCancelled(p0: DatabaseError) {
            CrashReporter.report(p0)
        }
    }

    override fun getMemberListener(): ValueEventListener {
        return membersListener
    }
    override fun getKgl(): KGL {
        return AppHelper.kgl(this)
    }

    /**
     * The whole list is rebuilt from the members map; the order follows the map's values.
     */
    override fun onMemberDeleted(id: String) {
        membersAdapter.clear()
        membersAdapter.addAll(AppHelper.kgl(this).containers.members.values.toList())
        membersAdapter.notifyDataSetChanged()
        Log.wtf("Deleted member", id)
    }

    override fun onMemberAdded(m: RoomMember) {
        membersAdapter.clear()
        membersAdapter.addAll(AppHelper.kgl(this).containers.members.values.toList())
        membersAdapter.notifyDataSetChanged()
        Log.wtf("New member", m.id)
    }

    override fun onKglReady(kgl: KGL?) {}

    override fun isListening(): Boolean {
        return active
    }

    override fun setListening(value: Boolean) {
        active = value
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(sis: Bundle?) {
        super.onCreate(sis)
        relativeLayout {
            verticalLayout {
                val toolbar = ankoView({ Toolbar(it) }, 0) {}
                setSupportActionBar(toolbar)
                backgroundDrawable = GradientBackground()
                listView {
                    divider = null
                    dividerHeight = dip(16)
                    setHeaderDividersEnabled(true)
                    setFooterDividersEnabled(true)
                    // spacer shown above and below the list
                    val spacer = View(this@MembersActivity).apply { minimumHeight = dip(8) }
                    addHeaderView(spacer)
                    addFooterView(spacer)
                    // membersAdapter is assigned here, before startMembersListening and
                    // loadFamily, so their callbacks find it set.
                    adapter = MembersAdapter(this@MembersActivity).also { membersAdapter = it }
                }.lparams(matchParent, matchParent) {
                    margin = dip(16)
                }
            }.lparams(matchParent, matchParent)
        }
        // Inflated without a parent; its layout params come from setCustomView below.
        val customView: View = layoutInflater.inflate(R.layout.header_main_dashboard, null)

        supportActionBar!!.apply {
            setDisplayShowHomeEnabled(true)
            // This replaces every display flag, so home-as-up has to be enabled after it, as
            // below.
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            val p = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            setCustomView(customView, p)
            (customView.findViewById<View>(R.id.group_name) as TextView).text =
                resources.getString(R.string.members_header)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(AppHelper.upIndicator(this@MembersActivity))
            setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(this@MembersActivity, R.color.transparent)
                )
            )
        }

        startMembersListening()

        FamilyKeyStore.loadFamily(AppHelper.kgl(this))

    }
    private lateinit var membersAdapter: MembersAdapter
    private fun showAddMemberDialog() {
        // containers.size counts every container, not only the members map shown in the list.
        if(AppHelper.kgl(this).containers.size >= maxMembers && !KGL.isPro()) {
            MessageDialog(R.string.premium_access_required_message)
                .show(this.fragmentManager, "")
        } else AddMemberSheet().show(this.supportFragmentManager, "ModalBottomSheet")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping here keeps member updates from reaching a destroyed activity.
        this.stopMembersListening()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_item -> { showAddMemberDialog() }
            else -> onBackPressed()
        }
        return true
    }
}
