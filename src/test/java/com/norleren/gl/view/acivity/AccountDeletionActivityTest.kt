/*
 * Tests account deletion and photo clean-up against in-process Firebase. Deleting everything must
 * remove each path the user owns and the avatar in storage, sign out and open SplashScreen. When
 * the deleteMe call fails, the user stays signed in, no screen opens, the button stays visible and
 * a toast shows the error. In PrivacyActivity, the fifth row calls cleaner3: an answer with no
 * data shows no toast, while a real run deletes the chat pictures and reports their count. Every
 * function override is removed in finally so it cannot reach later tests.
 */
package com.norleren.gl.view.acivity

import android.widget.ListView
import app.family.sync.DatabaseSelector
import app.geoloc.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.norleren.gl.PrivacyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountDeletionActivityTest {
    private val root get() = DatabaseSelector.getReference2()

    @Test
    fun deleteAll_removesEachRecordThenSignsOut() {
        val uid = signedInFamily().userId
        // Each path gets a small record, so its absence afterwards shows that deletion reached it.
        for (path in listOf("history/fam1/$uid", "msg/fam1", "enlv/fam1", "families/fam1/members2/$uid", "users/$uid"))
            root.child(path).setValue(mapOf("v" to 1))
        // The avatar as EditActivity uploads it, by its bucket's URL.
        FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example/fam1/$uid").putBytes(byteArrayOf(1))
        idle()

        val a = Robolectric.buildActivity(AccountDeletionActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.delete_all_button).performClick()
        idle()

        for (path in listOf("history/fam1/$uid", "msg/fam1", "enlv/fam1", "families/fam1/members2/$uid", "users/$uid")) {
            val snap = root.child(path).get()
            idle()
            // The path is the assertion message, so a failure names the record that was left.
            assertFalse(path, snap.result.exists())
        }
        assertFalse(stored(FirebaseStorage.getInstance("gs://storage-bucket.example").getReference("fam1/$uid")))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(SplashScreen::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun deleteAll_aFailedDeletionCallKeepsTheUserSignedInAndSaysSo() {
        signedInFamily()
        // The callable throws a FirebaseFunctionsException with code UNAVAILABLE, and the toast
        // shows "Error! " followed by its message.
        FirebaseFunctions.register("deleteMe") { throw FirebaseFunctionsException("unavailable", FirebaseFunctionsException.Code.UNAVAILABLE, null) }
        try {
            val a = Robolectric.buildActivity(AccountDeletionActivity::class.java).setup().get()
            a.findViewById<android.view.View>(R.id.delete_all_button).performClick()
            idle()

            assertEquals("Error! unavailable", ShadowToast.getTextOfLatestToast())
            assertNotNull(FirebaseAuth.getInstance().currentUser)
            assertNull(shadowOf(a).nextStartedActivity)
            assertEquals(android.view.View.VISIBLE, a.findViewById<android.view.View>(R.id.delete_all_button).visibility)
        } finally {
            // Registering null removes the override.
            FirebaseFunctions.register("deleteMe", null)
        }
    }

    @Test
    fun privacyFamilyPhotos_anAnswerWithoutDataEndsQuietly() {
        signedInFamily()
        // The callable returns null, an answer without data, and the screen must end without a
        // toast.
        FirebaseFunctions.register("cleaner3") { null }
        try {
            val a = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
            val list = a.findViewById<android.view.ViewGroup>(android.R.id.content).findListView()
            // getView(4, …) builds the fifth row's view and clicks it, so the test depends on the
            // row order in PrivacyActivity's list.
            list.adapter.getView(4, null, list).performClick()
            idle()
            assertNull(ShadowToast.getTextOfLatestToast())
        } finally {
            FirebaseFunctions.register("cleaner3", null)
        }
    }

    @Test
    fun privacyFamilyPhotos_deletesTheChatPicturesAndCountsThem() {
        signedInFamily()
        FirebaseStorage.getInstance().reference.child("chat/fam1/a.jpg").putBytes(byteArrayOf(1))
        FirebaseStorage.getInstance().reference.child("chat/fam1/b.jpg").putBytes(byteArrayOf(2))
        val a = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val list = a.findViewById<android.view.ViewGroup>(android.R.id.content).findListView()
        list.adapter.getView(4, null, list).performClick()
        idle()

        // Two pictures were uploaded under chat/fam1, so the count is 2.
        assertEquals("Successfully deleted 2 photos", ShadowToast.getTextOfLatestToast())
        assertFalse(stored(FirebaseStorage.getInstance().reference.child("chat/fam1/a.jpg")))
    }

    /** Whether the object is there: the stand-in's outcome comes on the main looper. */
    private fun stored(ref: StorageReference): Boolean = ref.getBytes(10).also { idle() }.isSuccessful

    /**
     * Depth-first search for the first ListView. A child that is neither a ListView nor a
     * ViewGroup throws a ClassCastException, which runCatching turns into null. firstNotNullOf
     * throws if no child yields one.
     */
    private fun android.view.View.findListView(): ListView =
        this as? ListView ?: (this as android.view.ViewGroup).let { g ->
            (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).findListView() }.getOrNull() }
        }
}
