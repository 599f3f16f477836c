/*
 * Feeds an ExpandableListView from an array of HelpSection objects: each section is a group whose
 * header shows its title in bold, and each of its rows is a child drawn from a HelpElementPart.
 * Group and child lookups index straight into sections and rows. Each view call builds a new
 * TextView styled from that data, so convertView is not reused. Only rows with expanded text can
 * be selected.
 */
package app.family

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.geoloc.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.textColor

class HelpListAdapter(private val sections: Array<HelpSection>): BaseExpandableListAdapter() {

    override fun getChild(groupPosition: Int, childPosition: Int): HelpElementPart = sections[groupPosition].rows[childPosition]

    override fun getGroup(groupPosition: Int): HelpSection = sections[groupPosition]

    /**
     * Packs both positions into one id, e.g. group 2, child 5 gives 205; ids stay distinct only
     * while each group has fewer than 100 rows.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = groupPosition * 100L + childPosition

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val context = parent.context
        val part = sections[groupPosition].rows[childPosition]
        val result = TextView(context)
        result.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        result.textSize = 15F
        result.textColor = ContextCompat.getColor(context, R.color.colorPrimary)
        result.text = part.text
        result.typeface = part.typeface
        // Replaces the 15 set above with the row's own size, in sp, which is 16 unless the JSON
        // gave one.
        result.textSize = part.textSize.toFloat()
        // Converts 16 dp to pixels for this screen's density.
        val padding = context.dip(16)
        result.setPadding(padding,padding,padding,padding)

        return result
    }

    override fun getChildrenCount(groupPosition: Int): Int = sections[groupPosition].rows.size

    override fun getGroupCount(): Int = sections.size

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val context = parent.context
        val result = TextView(context)
        result.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        result.textSize = 17F
        result.textColor = ContextCompat.getColor(context, R.color.colorPrimaryDark)
        result.typeface = Typeface.DEFAULT_BOLD
        result.text = sections[groupPosition].title
        result.setPadding(context.dip(32),context.dip(16),0,context.dip(16))

        return result
    }

    override fun hasStableIds(): Boolean = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // Rows without expanded text report false, so the list delivers child clicks only for rows
        // that have more to show.
        return sections[groupPosition].rows[childPosition].hasExpandedText
    }
}
