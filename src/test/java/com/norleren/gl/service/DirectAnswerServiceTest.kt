/*
 * Tests a reply typed into a notification. The text is read from the RemoteInput results in the
 * intent and written to msg/fam1 under the signed-in uid, and the notification is removed. The
 * test signs in anonymously and sets family fam1, then posts a notification and builds the reply
 * intent. It creates the service, calls its onHandleIntent on the test thread and idles the looper
 * so the write lands. Exactly one message must be stored, and no notification may remain.
 */
package com.norleren.gl.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import app.family.sync.DatabaseSelector
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.KGL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DirectAnswerServiceTest {

    @Test
    fun inlineReplyGoesToTheFamilyChatAndClosesTheNotification() {
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseAuth.getInstance().signInAnonymously()
        ShadowLooper.idleMainLooper()
        val kgl = RuntimeEnvironment.getApplication() as KGL
        // Messages are stamped with this id, and the assertion compares against kgl.userId.
        kgl.user.id = FirebaseAuth.getInstance().uid
        kgl.family = DataStore("fam1", kgl)
        val manager = kgl.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same number is used as the notification id and as the RemoteInput key; the final
        // assertion expects this notification gone.
        manager.notify(15030894, Notification())
        val intent = Intent(kgl, DirectAnswerService::class.java)
        // The reply text is put under the RemoteInput key in the intent, which is where the
        // service reads it.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("15030894").build()), intent,
            Bundle().apply { putCharSequence("15030894", "on my way") })

        val service = Robolectric.buildService(DirectAnswerService::class.java, intent).create().get()
        // onHandleIntent is fetched with getDeclaredMethod and made accessible, then invoked
        // directly, so it runs now on this thread.
        DirectAnswerService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
        ShadowLooper.idleMainLooper()

        val stored = DatabaseSelector.getReference2().child("msg/fam1").get().also { ShadowLooper.idleMainLooper() }.result
        // An exact list, so any second or missing message fails the test.
        assertEquals(listOf("on my way" to kgl.userId), stored.children.map { it.child("message").value to it.child("id").value })
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
