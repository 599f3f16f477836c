/*
 * Exercises FamilySync's call-time record and old-family check against the test database under
 * Robolectric. FamilySync's callbacks and the database writes land only once the main looper is
 * idled, so every write and every call here is followed by idle().
 */
package app.family.sync

import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The family's baby-monitor record /families/<key>/bm: call time and the old-family check. */
@RunWith(RobolectricTestRunner::class)
class FamilySyncTest {
    private val kgl get() = RuntimeEnvironment.getApplication() as KGL
    private val db get() = DatabaseSelector.getReference2()

    /**
     * Resetting the database keeps records from earlier tests out. The family store must be in
     * place before any FamilySync call reads its key.
     */
    @Before
    fun family() {
        FirebaseDatabase.resetForTests()
        kgl.family = DataStore("fam", kgl)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Turns the callback into a return value of (callTime, expireTime). If the callback did not
     * fire during idle(), the !! fails the test.
     */
    private fun readCallTime(): Pair<Int, Long> {
        var read: Pair<Int, Long>? = null
        FamilySync.readCallTime(kgl) { callTime, expire -> read = callTime to expire }
        idle()
        return read!!
    }

    @Test
    fun usedCallTimeIsAddedToTheStoredOne() {
        db.child("families/fam/bm").setValue(mapOf("callTime" to 120, "expireTime" to 5000L)); idle()
        // Stored 120 plus 30 used gives 150, and the expiry of 5000 is unchanged.
        FamilySync.writeCallTime(kgl, 30); idle()
        assertEquals(150 to 5000L, readCallTime())
    }

    @Test
    fun familyWithoutRecordHasTheDefaultCallTime() {
        // With no record at all, the expected values are a call time of 300 and an expiry of 0.
        assertEquals(300 to 0L, readCallTime())
    }

    @Test
    fun familyWithoutRecordIsOld() {
        UserData.oldFamily = false
        FamilySync.checkOldFamily("fam"); idle()
        assertTrue(UserData.oldFamily)

        // A family whose record holds a callTime is expected not to count as old.
        db.child("families/new/bm/callTime").setValue(300); idle()
        FamilySync.checkOldFamily("new"); idle()
        assertFalse(UserData.oldFamily)
    }
}
