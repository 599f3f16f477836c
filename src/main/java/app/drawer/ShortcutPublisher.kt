package app.drawer

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import com.google.firebase.database.DataSnapshot
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.view.acivity.MainActivity
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.DatabaseError
import app.family.sync.FamilySync
import app.lorlarix.MemberMarker
import app.support.logTaskError

/**
 * Keeps one dynamic launcher shortcut per family member, using the member id as the shortcut id.
 */
class ShortcutPublisher(override var kgl : KGL?) : FamilySync
{
    // Never reports loading; assignments are ignored.
    override var isLoading : Boolean
        get() = false
        set(value)
        {
        }

    val shortcutManager : ShortcutManager by lazy {
        // Resolved lazily on first use; throws if kgl is null by then.
        kgl!!.getSystemService(Context.SHORTCUT_SERVICE) as ShortcutManager
    }

    override val userListener : ValueEventListener get() = listener

    private val listener = object : ValueEventListener
    {
        override fun onCancelled(error : DatabaseError)
        {
            error.logTaskError()
        }

        override fun onDataChange(dataSnapshot : DataSnapshot)
        {
            // Snapshots that match no known family member, or that hold no Member value, are
            // dropped.
            val member = kgl?.family?.get(dataSnapshot.key!!) ?: return
            member.update(dataSnapshot.getValue(Member::class.java) ?: return)

            if (!isLoading)
                // isLoading is always false, so this call always runs.
                dataSnapshot.ref.removeEventListener(this)
        }
    }

    init
    {
        KGL.addListener(this)
    }

    override fun watchMember(id : String)
    {
        watchUser(id)
    }

    override fun unwatchMember(id : String)
    {
        // The shortcut id equals the member id, so removing by member id is enough.
        shortcutManager.removeDynamicShortcuts(listOf(id))
    }

    override fun onMemberRenamed(member : Member)
    {
        refreshShortcut(member)
    }

    override fun onMemberAdded(member : Member)
    {
        publishShortcut(member)
    }

    /** Publishes a shortcut for every family member that has no dynamic shortcut yet. */
    fun syncShortcuts()
    {
        // Only members without a shortcut are published here. Existing shortcuts are left alone;
        // renames reach them through onMemberRenamed.
        kgl!!.family.ids.filter {
            shortcutManager.dynamicShortcuts.none { shortcutInfo -> it == shortcutInfo.id }
        }.forEach {
            publishShortcut(kgl!!.family[it]!!)
        }
    }

    private fun publishShortcut(member : Member)
    {
        // The member id is the shortcut id, so publishing again replaces that member's shortcut.
        // The icon is sized to the smaller of the launcher's max width and height. The shortcut is
        // only built and added once the icon has loaded.
        ShortcutInfo.Builder(kgl, member.id)
            .setIntent(Intent(kgl!!, MainActivity::class.java)
                    .setAction("com.norleren.gl.SHOW_MEMBER")
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("id", member.id))
            .let { builder : ShortcutInfo.Builder ->
                MemberMarker(member.id!!, kgl!!).getIconAsync(
                        Math.min(shortcutManager.iconMaxHeight, shortcutManager.iconMaxWidth))
                { icon ->
                    builder.setIcon(icon)
                    (member.firstName.takeIf { !it.isBlank() } ?: member.name).let {
                        // Short label:
                        member.name.isBlank().takeIf { it }?.also {
                            // A blank name gives "NoName" for both labels, even when firstName is
                            // set. Otherwise the short label prefers firstName.
                            builder.setShortLabel("NoName")
                        } ?: builder.setShortLabel(it)

                        // Long label:
                        member.name.isBlank().takeIf { it }?.also {
                            builder.setLongLabel("NoName")
                        } ?: builder.setLongLabel(member.name)
                    }
                    // IllegalArgumentException, thrown for example when the shortcut limit is
                    // exceeded, leaves this member without a shortcut.
                    try
                    {
                        shortcutManager.addDynamicShortcuts(
                                listOf(builder.build()))
                    }
                    catch (e : IllegalArgumentException)
                    {
                    }

                }
            }
    }

    companion object
    {
        /** The running publisher: KGL holds its listeners weakly, so this keeps it alive. */
        private var current : ShortcutPublisher? = null

        /** Keeps the app's shortcuts from now on (one publisher per app) and adds the missing ones. */
        fun start(kgl : KGL)
        {
            (current?.takeIf { it.kgl === kgl } ?: ShortcutPublisher(kgl).also { current = it }).syncShortcuts()
        }
    }

    private fun refreshShortcut(member : Member)
    {
        // Removes the shortcut first, then publishes it again through onMemberAdded.
        unwatchMember(member.id!!)
        onMemberAdded(member)
    }
}
