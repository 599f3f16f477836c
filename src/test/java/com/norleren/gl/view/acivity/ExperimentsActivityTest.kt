/*
 * Checks that the experiments screen writes each toggle, codec choice and bitrate slider to
 * ExperimentsData.preferences under its own key. all() flattens the decor view tree, so buttons
 * can be found by their text.
 */
package com.norleren.gl.view.acivity

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.SeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExperimentsActivityTest {
    /**
     * Depth-first list of a view and all its descendants; a view that is not a group contributes
     * only itself.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun eachSwitchAndChoice_isStoredUnderItsKey() {
        signedInFamily()
        // Start values opposite to what the clicks select, so the stored values prove the clicks
        // were saved.
        ExperimentsData.useOpenSLES = false
        ExperimentsData.codec = "ISAC"
        val a = Robolectric.buildActivity(ExperimentsActivity::class.java).setup().get()
        val views = a.window.decorView.all()
        fun button(text: String) = views.filterIsInstance<CompoundButton>().first { it.text == text }
        button("Use OpenSL ES").performClick()
        button("OPUS").performClick()
        views.filterIsInstance<SeekBar>().first().progress = 0

        val prefs = ExperimentsData.preferences
        assertTrue(prefs.getBoolean("opensles", false))
        assertEquals("opus", prefs.getString("sukacodec", null))
        // Moving the slider to progress 0 is expected to store 6 under "sukabitrate".
        assertEquals(6, prefs.getInt("sukabitrate", 0))
    }
}
