/*
 * Tests PushNotification2's delivery rules with the user and one Android member, dad. The @Before
 * step clears the recorded pushes and stored ids and rebuilds the family. The @After step
 * unregisters any androidPush override, so later tests get the default handler. The send callback
 * receives true once the push went out and false when it could not go out now, and defer returns
 * false once its resends are used up.
 */
package com.norleren.gl.backend.notifications

import android.os.Looper
import app.family.sync.PushNotification2
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.server.AndroidPush
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.PersistentIds
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push that fails is tried again once; one that finds no token is deferred and resent. */
@RunWith(RobolectricTestRunner::class)
class PushableTest {
    private val kgl get() = RuntimeEnvironment.getApplication() as KGL
    /**
     * dad has no token until a test sets one, which gives the no-token case.
     */
    private val dad = Member().apply { id = "dad" }

    @Before
    fun family() {
        FirebaseDatabase.resetForTests()
        AndroidPush.pushed.clear()
        PersistentIds.androidIds.clear()
        kgl.familyStatus = 0
        kgl.user.id = "me"
        kgl.family = DataStore("fam", kgl)
        kgl.family += dad
    }

    @After
    fun server() = FirebaseFunctions.register("androidPush", null)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun failedPushIsTriedAgain() {
        dad.fcm = "tok-dad"
        val calls = ArrayList<Any?>()
        FirebaseFunctions.register("androidPush") { data ->
            calls += data
            // Only the first call fails, with UNAVAILABLE, and the retry returns normally, so two
            // calls and true are expected.
            if (calls.size == 1) throw FirebaseFunctionsException("busy", FirebaseFunctionsException.Code.UNAVAILABLE, null)
            null
        }
        var delivered: Boolean? = null
        PushNotification2(0, "hi").send { delivered = it }
        idle()
        assertEquals(2, calls.size)
        assertEquals(true, delivered)
    }

    @Test
    fun pushToAndroidAndIosMembersReportsOnceBothWentOut() {
        dad.fcm = "tok-dad"
        kgl.family += Member().apply { id = "mum"; os = "I"; pt = "tok-mum" }
        val delivered = ArrayList<Boolean>()
        // With one Android and one iOS member the push goes out twice, but the callback must fire
        // once, with true.
        PushNotification2(0, "hi").send { delivered += it }
        idle()
        assertEquals(listOf(true), delivered)
    }

    @Test
    fun pushWithoutTokenIsResentOnceOneIsKnown() {
        var delivered: Boolean? = null
        PushNotification2(0, "hi").send { delivered = it }
        idle()
        assertTrue(AndroidPush.pushed.isEmpty())
        // The callback already got false before any token exists, so the later resend cannot
        // report through it again.
        assertEquals(false, delivered) // not sent now: the caller is not left waiting

        dad.fcm = "tok-dad"
        // Sleeps 1.5 s so the deferred resend has time to run and pick up the token set above.
        Thread.sleep(1500)
        idle()
        assertEquals(listOf("tok-dad"), (AndroidPush.pushed.single() as Map<*, *>)["include_player_ids"])
    }

    @Test
    fun pushStillUnsentAfterFourResendsIsQueuedAsWork() {
        kgl.family -= dad
        val push = PushNotification2(0, "hi")
        // With dad removed no member has a token; four defers succeed, the fifth returns false,
        // and one work item tagged push is left queued.
        repeat(4) { assertTrue(push.defer(null)) }
        assertFalse(push.defer(null))
        val work = WorkManager.getInstance(kgl)
        assertEquals(1, work.getWorkInfosByTag("push").get().size)
        // The queued work is cancelled and the test waits, so it cannot run during later tests.
        work.cancelAllWork().result.get()
        Thread.sleep(1200)
    }
}
