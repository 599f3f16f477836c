/*
 * Shows an FAQ screen: onCreate builds a vertical container with a toolbar and an expandable list,
 * reads the raw help_map JSON resource, makes one HelpGroup per array entry for a HelpAdapter, and
 * opens the first group. Tapping a child runs handleChildClick, which lets at most one answer show
 * its full text; the field expandedAnswer remembers that view so the next tap can cut it back to
 * its first line. The action bar gets a custom title view and an up indicator, and any options
 * item closes the activity.
 */
package com.norleren.gl.view.activity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.norleren.gl.R

import n4.AppHelper
import n4.CrashReporter

import o4.HelpAdapter
import o4.HelpElementPart
import o4.HelpGroup

import org.json.JSONArray

import p8.ContainerLayout
import p8.DisplayUtils
import p8.ViewFactories
import p8.ViewTints
import p8.WidgetFactory

import r8.IntentUtils

class FaqActivity : AppCompatActivity() {

    /**
     * Null when no answer shows its body; otherwise the row whose text holds title, blank line and
     * body.
     */
    private var expandedAnswer: TextView? = null

    private fun handleChildClick(
        parent: ExpandableListView, clickedView: View,
        groupPosition: Int, childPosition: Int, id: Long
    ): Boolean {
        // Collapse the previously expanded answer back to its question line
        expandedAnswer?.also {
            it.text = it.text.split("\n")[0]
            ViewTints.applyTint(it, ContextCompat.getColor(it.context, R.color.primary))
        }
        // A second tap on the open answer only closes it; returning true marks the click as
        // handled.
        if (expandedAnswer == clickedView) {
            expandedAnswer = null
            return true
        }
        val answer =
            parent.expandableListAdapter.getChild(groupPosition, childPosition) as HelpElementPart
        // Only parts with isExpanded set show a body; other parts stay on their title.
        if (answer.isExpanded) {
            // Assumes each child row is a TextView.
            val textView = clickedView as TextView
            textView.text = "${answer.title}\n\n${answer.body}"
            expandedAnswer = textView
            ViewTints.applyTint(textView, ContextCompat.getColor(textView.context, R.color.partiallyTransparentWhite))
        }
        return true
    }

    private fun loadItems(text: String, lv: ExpandableListView) {
        try {
            val array = JSONArray(text)
            // The groups keep the array's order; an empty array gives an adapter with no groups.
            val groups = Array(array.length()) { i ->
                HelpGroup(array.getJSONObject(i))
            }
            lv.setAdapter(HelpAdapter(groups))
        } catch (ex: Exception) {
            CrashReporter.report(ex)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val faqPage = ViewFactories.verticalLayoutFactory.invoke(IntentUtils.wrapContext(this, 0)) as ContainerLayout

        val toolbar = Toolbar(IntentUtils.wrapContext(IntentUtils.getContext(faqPage), 0))
        IntentUtils.addView(faqPage, toolbar)
        toolbar.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        setSupportActionBar(toolbar);

        val lv = WidgetFactory.expandableListViewFactory.invoke(
            IntentUtils.wrapContext(IntentUtils.getContext(faqPage), 0)
        ) as ExpandableListView
        lv.setOnChildClickListener(this@FaqActivity::handleChildClick)

        val faqData = lv.resources.openRawResource(R.raw.help_map)
            .reader().use {
                it.readText()
            };
        loadItems(faqData, lv);
        // Opens the first group so its questions show at launch.
        lv.expandGroup(0);
        IntentUtils.addView(faqPage, lv)

        lv.layoutParams = LinearLayout.LayoutParams(DisplayUtils.fullSize(), DisplayUtils.fullSize())

        IntentUtils.setContentView(this, faqPage);

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The mask limits the change to the custom-view flag, so the home-as-up flag set just
        // before stays on.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM)

        val customView = layoutInflater.inflate(R.layout.action_bar, null);
        val lp = ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        supportActionBar!!.setCustomView(customView, lp)

        customView.findViewById<TextView>(R.id.toolbar_title).text = "FAQ"
        supportActionBar!!.setDisplayShowTitleEnabled(true)

        supportActionBar!!.setHomeAsUpIndicator(AppHelper.navigationIcon(this))
        supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.primary)))
    }

    /**
     * Every item, including the up arrow, finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish();
        return true;
    }
}
