/*
 * Checks that the FAQ screen lists its help sections and expands a question in place. The list is
 * reached by position, as the second child of the content view's root layout.
 */
package com.norleren.gl.view.acivity

import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaqActivityTest {

    @Test
    fun sectionsAreListedAndATappedQuestionShowsItsAnswer() {
        val activity = Robolectric.buildActivity(FaqActivity::class.java).setup().get()
        val list = ((activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup)
            .getChildAt(1) as ExpandableListView
        val adapter = list.expandableListAdapter
        // The group objects are HelpSection instances, and their titles must come in this order.
        assertEquals(listOf("Getting started", "Premium"), (0 until adapter.groupCount).map { (adapter.getGroup(it) as app.family.HelpSection).title })

        // Measuring and laying out the list makes it create row views; row 1 is then the question
        // under test.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val question = list.getChildAt(1) as TextView
        // Clicking the row appends the answer after a blank line. A second click on the same row
        // must bring back the question alone.
        list.performItemClick(question, 1, list.getItemIdAtPosition(1))
        assertEquals("How do I add a family member?\n\nOpen the menu, tap Members and then the add button. " +
            "Share the code with the member and enter it on their phone.", question.text.toString())

        list.performItemClick(question, 1, list.getItemIdAtPosition(1))
        assertEquals("How do I add a family member?", question.text.toString())
    }
}
