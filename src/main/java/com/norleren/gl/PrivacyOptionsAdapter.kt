/*
 * Feeds a ListView with five fixed string rows. A row's position is its item id and also the index
 * passed to PrivacyActivity.performDeletion.
 */
package com.norleren.gl

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.geoloc.R
import org.jetbrains.anko.dip

/**
 * The privacy manager's rows: a title, an explanation, then the three deletions. Tapping row 2, 3
 * or 4 asks the activity for that deletion.
 */
class PrivacyOptionsAdapter(private val activity: PrivacyActivity) : BaseAdapter() {

    private val rows = intArrayOf(
        R.string.privacy_manager_title,
        R.string.privacy_manager_text,
        R.string.privacy_delete_history,
        R.string.privacy_delete_photo,
        R.string.privacy_delete_all_photos
    )

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): Any = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Rows 0 and 1 are only text, so they cannot be selected.
     */
    override fun isEnabled(position: Int): Boolean = position >= 2

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused only when it is a TextView. Otherwise a new padded one is
        // built.
        val view = convertView as? TextView ?: TextView(activity).apply {
            val padding = dip(16)
            setPadding(padding, padding, padding, padding)
        }
        view.setText(rows[position])
        view.textSize = if (position == 0) 20f else 16f
        // The listener is cleared on rows 0 and 1, because a recycled view may still hold a
        // deletion listener.
        view.setOnClickListener(if (position >= 2) View.OnClickListener { activity.performDeletion(position) } else null)
        return view
    }
}
