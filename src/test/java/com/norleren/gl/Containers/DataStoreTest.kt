/*
 * Checks that what one DataStore instance saves is read back by a new instance under the same key,
 * removals included, and that member indices stay contiguous from 1 when a member leaves, with
 * index 0 being the app's own user.
 */
package com.norleren.gl.Containers

import com.norleren.gl.KGL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The family cache in the "family" preferences and the members' indices. */
@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    private val kgl get() = RuntimeEnvironment.getApplication() as KGL

    @Test
    fun familyIsRestoredFromWhatWasSaved() {
        val family = DataStore("fam", kgl)
        family += Member().apply { id = "a"; name = "Ann"; phoneNumber = "123" }
        family += Member().apply { id = "b"; name = "Bob" }
        family += Member().apply { id = "c"; name = "Cid" }
        // Removes c after it was saved, so the restore also checks that removals are persisted.
        family -= family["c"]!!

        // A second instance with the same key must read back what the first stored.
        val restored = DataStore("fam", kgl)
        assertEquals("Ann", restored["a"]!!.name)
        assertEquals("123", restored["a"]!!.phoneNumber)
        // b was saved without a phone number or push id, and both must come back null.
        assertNull(restored["b"]!!.phoneNumber)
        assertNull(restored["b"]!!.pushId)
        assertFalse("c" in restored)
    }

    @Test
    fun indicesCloseUpWhenAMemberLeaves() {
        val family = DataStore("fam", kgl)
        val (a, b, c) = listOf("a", "b", "c").map { Member().apply { id = it } }
        family += a; family += b; family += c
        assertEquals(listOf(1, 2, 3), listOf(a.index, b.index, c.index))

        family -= b
        // After b leaves, c moves from 3 down to 2, so indices have no gap.
        assertEquals(listOf(1, 2), listOf(a.index, c.index))
        assertSame(c, family[2])
        // Index 0 holds the app's user object itself, which is why members start at 1.
        assertSame(kgl.user, family[0])
    }
}
