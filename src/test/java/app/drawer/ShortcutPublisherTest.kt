/*
 * Checks that `ShortcutPublisher` keeps one launcher shortcut per family member and follows
 * changes to the family. The shortcut manager's shadow is given a 96-pixel icon limit before
 * publishing. Icons load off the main thread, so `shortcuts()` polls until the expected set
 * appears rather than reading once.
 */
package app.drawer

import android.content.pm.ShortcutManager
import com.norleren.gl.BackgroundFixture
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.view.acivity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ShortcutPublisherTest {
    private lateinit var kgl: KGL
    private val manager get() = kgl.getSystemService(ShortcutManager::class.java)

    @Before
    fun setUp() {
        kgl = BackgroundFixture.family()
        // The shadow reports 96×96 as the largest icon size the publisher may use.
        shadowOf(manager).setIconMaxWidth(96)
        shadowOf(manager).setIconMaxHeight(96)
    }

    /** The shortcuts (id to short label, long label) once they are [ids] (icons load off the main thread). */
    private fun shortcuts(vararg ids: String): Map<String, Pair<String, String>> {
        // Up to 100 rounds of running main-thread work and sleeping 50 ms, about 5 seconds in all.
        // It returns as soon as the ids match exactly.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            val all = manager.dynamicShortcuts.associate { it.id to (it.shortLabel.toString() to it.longLabel.toString()) }
            if (all.keys == ids.toSet()) return all
            Thread.sleep(50)
        }
        // On timeout it fails with the ids actually published, so a missing or extra shortcut is
        // easy to see.
        throw AssertionError("shortcuts are ${manager.dynamicShortcuts.map { it.id }}, not ${ids.toList()}")
    }

    @Test
    fun start_publishesOneShortcutPerMember_followingTheFamily() {
        // What the map screen calls when it starts watching the family.
        ShortcutPublisher.start(kgl)

        // Short and long labels differ only when the member's name has more than one word in this
        // data: "Anna Lee" shortens to "Anna".
        assertEquals(mapOf("a1" to ("Anna" to "Anna Lee"), "i1" to ("Ivan" to "Ivan")), shortcuts("a1", "i1"))
        val intent = manager.dynamicShortcuts.first { it.id == "a1" }.intent!!
        // Each shortcut opens the map screen with the member's id as the "id" extra.
        assertEquals(MainActivity::class.java.name to "a1", intent.component!!.className to intent.getStringExtra("id"))

        kgl.family += Member().apply { id = "b2"; name = "" }
        kgl.family -= kgl.family["a1"]!!
        // Adding b2 and removing a1 must leave exactly i1 and b2, with b2 labelled "NoName".
        assertEquals("NoName" to "NoName", shortcuts("i1", "b2")["b2"])
    }
}
