/*
 * Shows a FAQ read from a raw JSON resource as an expandable list, under a custom action bar
 * titled FAQ. Tapping an answer expands it in place, and only one answer stays expanded at a time.
 * selectedAnswer remembers the expanded view so that the next tap can collapse it.
 */
package com.norleren.gl.view.acivity

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.family.HelpElementPart
import app.family.HelpListAdapter
import app.family.HelpSection
import app.geoloc.R
import app.support.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.expandableListView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.json.JSONArray

class FaqActivity : AppCompatActivity(){

    /**
     * The TextView whose answer is currently expanded, or null when none is.
     */
    private var selectedAnswer:TextView? = null;

    /**
     * Each element of the JSON array becomes one HelpSection. Any parse error is logged and no
     * adapter is set, which leaves the list empty.
     */
    private fun loadHelpItems(json:String, listView: ExpandableListView) {
        try {
            val jsonArray = JSONArray(json)
            listView.setAdapter(HelpListAdapter(Array(jsonArray.length()) {
                HelpSection(jsonArray.getJSONObject(it))
            }))
        }catch (e:Exception){
            e.logThrowable()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        verticalLayout {

            val toolbar = ankoView({ Toolbar(it) }, theme = 0) {
            }.lparams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setSupportActionBar(toolbar)

            expandableListView {
                val faqJson = resources.openRawResource(R.raw.faq).reader().use {
                    it.readText()
                }
                loadHelpItems(faqJson, this)

                setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                    if (selectedAnswer != null){
                        selectedAnswer?.apply {
                            text = text.split("\n")[0]
                            setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                        }
                    }
                    // Tapping a different row expands it if it has extra text. Tapping the
                    // expanded row again only collapses it and clears the selection.
                    if (selectedAnswer != v){
                        val listItem = parent.expandableListAdapter.getChild(groupPosition,childPosition) as HelpElementPart
                        if (listItem.hasExpandedText){
                            (v as TextView).apply {
                                text = "${listItem.text}" +
                                        "\n\n" +
                                        listItem.expandedText
                                setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                                selectedAnswer = v
                            }
                        }
                    }else{
                        selectedAnswer = null
                    }
                    // Returning true marks the click as handled.
                    true
                }
                // The first section starts open.
                expandGroup(0)

            }.lparams(matchParent, matchParent)
        }

        // The toolbar set as the action bar above shows a centred custom title view and an up
        // arrow in place of the default title.
        supportActionBar!!.apply {
            setDisplayShowCustomEnabled(true)
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            val customTitle = layoutInflater.inflate(R.layout.action_bar_layout, null)
            val params = ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)
            setCustomView(customTitle, params)
            customTitle!!.findViewById<TextView>(R.id.action_bar_title).setText("FAQ");
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(this@FaqActivity.getBackArrowIcon())

            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@FaqActivity, R.color.colorPrimary)))
        }

    }

    /**
     * Every menu item, including the up arrow, closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

}
