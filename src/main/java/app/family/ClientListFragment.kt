/*
 * Shows the family's clients as a spaced list, with blank header and footer views padding both
 * ends; the ClientAdapter created here is stopped again in onDestroyView.
 */
package app.family

import android.app.ListFragment
import android.os.Bundle
import android.view.View

import org.jetbrains.anko.dip

internal class ClientListFragment : ListFragment() {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        listView.run {
            // Setting the divider to null resets the divider height to zero, so the 16dp height
            // must be set after it; the result is a blank gap between rows.
            divider = null
            dividerHeight = context.dip(16)
            setHeaderDividersEnabled(true)
            setFooterDividersEnabled(true)

            val header = View(this@ClientListFragment.activity).apply {
                minimumHeight = context.dip(64)
            }
            addHeaderView(header)

            val footer = View(this@ClientListFragment.activity).apply {
                minimumHeight = context.dip(16)
            }
            addFooterView(footer)
        }

        listAdapter = ClientAdapter(activity)
    }

    // The adapter made with this view stops listening with it.
    override fun onDestroyView() {
        (listAdapter as ClientAdapter).stopListening()
        super.onDestroyView()
    }
}
