package sidebar

import android.graphics.drawable.Drawable
import com.norleren.gl.Containers.Member

/**
 * The row of family members on the map screen (FamilyMembersView): one item per member,
 * followed by the "see all" and "add member" buttons.
 */
interface MemberList {
    fun addMember(member: Member)
    fun remove(id: String)
    /** Creates the "see all" and "add member" buttons. */
    fun addControlButtons()
    /** Shows or hides the control buttons for the current member count. */
    fun updateButtons()
    fun setMemberPhoto(member: Member, img: Drawable)
    /** Redraws the member's walkie-talkie switch. */
    fun updateWalkieState(member: Member)
    fun setVisible(visible: Boolean)
}
