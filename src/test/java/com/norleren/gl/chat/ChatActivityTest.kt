/*
 * Tests the family chat screen under Robolectric, using the in-process Firebase database, auth and
 * storage. setUp resets all three, signs in anonymously and builds family fam1 with one named
 * member. Each test then seeds the database, builds the activity and idles the main looper. The
 * assertions cover what reaches msg/fam1 and enlv/fam1, and what the chat adapter or the laid-out
 * list shows. Database reads, writes and listener callbacks are all delivered on the main looper,
 * so every write or query must be followed by an idle before its outcome is read.
 */
package com.norleren.gl.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.family.sync.DatabaseSelector
import app.geoloc.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper

/** The family chat: messages in and out, pictures, older pages and the movements log. */
@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private lateinit var kgl: KGL
    /**
     * A getter, not a stored value, so it is fetched again on each use. JUnit builds the test
     * object before setUp runs, so a stored reference would point at the database from before the
     * reset.
     */
    private val chat get() = DatabaseSelector.getReference2().child("msg/fam1")

    @Before
    fun setUp() {
        // All three are reset before signing in, so each test starts with empty data and no user.
        // The sign-in outcome arrives on the looper, which is why the looper is idled before uid
        // is read.
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseStorage.resetForTests()
        FirebaseAuth.getInstance().signInAnonymously()
        ShadowLooper.idleMainLooper()
        kgl = RuntimeEnvironment.getApplication() as KGL
        // The activity stamps sent messages with this id, and the assertions compare against
        // kgl.userId, so it must equal the signed-in uid.
        kgl.user.id = FirebaseAuth.getInstance().uid
        kgl.family = DataStore("fam1", kgl)
        // Seeded messages carry id "kid", and this entry gives that id a display name. The
        // movements log test expects that name in front of the zone text.
        kgl.family.members["kid"] = Member().apply { id = "kid"; name = "Anna" }
    }

    private fun seed(ref: com.google.firebase.database.DatabaseReference, count: Int, text: (Int) -> String) {
        // Keys are zero-padded so that key order matches number order, for example k02 before k10.
        // The timestamp is i, so the highest i is the newest message.
        for (i in 1..count) ref.child("k%02d".format(i)).setValue(mapOf("id" to "kid", "message" to text(i), "timestamp" to i.toLong()))
        ShadowLooper.idleMainLooper()
    }

    /**
     * get() only completes once the looper runs, so .result is read after idling; reading it
     * earlier would touch an unfinished task.
     */
    private fun read(ref: com.google.firebase.database.Query) = ref.get().also { ShadowLooper.idleMainLooper() }.result

    /**
     * setup() takes the activity through create, start and resume, and the idle afterwards lets
     * the first chat query deliver its messages.
     */
    private fun start(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java).setup().get()
        .also { ShadowLooper.idleMainLooper() }

    private fun adapter(activity: ChatActivity) = activity.findViewById<MessagesList>(R.id.messagesList).adapter as ChatAdapter

    @Test
    fun sentTextReachesTheFamilyAndMembersMessagesShow() {
        seed(chat, 1) { "hello" }
        val activity = start()
        val input = activity.findViewById<MessageInput>(R.id.input)
        (input.getChildAt(1) as EditText).setText("hi there")
        input.getChildAt(2).performClick()
        ShadowLooper.idleMainLooper()

        val stored = read(chat).children.map { it.child("message").value to it.child("id").value }
        // Compared as a set, so key order does not matter. The seeded message keeps id "kid" and
        // the sent one carries the signed-in uid.
        assertEquals(setOf("hello" to "kid", "hi there" to kgl.userId), stored.toSet())
        val adapter = adapter(activity)
        // The adapter lists newest first, so the message just sent sits at position 0, above the
        // seeded one.
        assertEquals(listOf("hi there", "hello"), (0 until adapter.itemCount).map { adapter.getItem(it)!!.text })
    }

    @Test
    fun pickedPictureIsUploadedAndSent_andPicturesAreDrawnByTheImageLoader() {
        FirebaseStorage.getInstance().reference.child("chat/fam1/pic_in").putBytes(byteArrayOf(4, 5, 6))
        seed(chat, 2) { if (it == 1) "firebasestorage://pic_in" else "hello" }
        val file = File.createTempFile("pic", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val activity = start()
        activity.onAddAttachments()
        // onAddAttachments starts a picker for a result, and the test answers it with a file Uri
        // as if the user had picked that file.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ShadowLooper.idleMainLooper()

        // single fails if no message, or more than one, starts with the sent picture's pic_1
        // prefix. The text after the prefix is the storage object's name.
        val text = read(chat).children.map { it.child("message").value as String }.single { it.startsWith("firebasestorage://pic_1") }
        val name = text.removePrefix("firebasestorage://")
        val stored = FirebaseStorage.getInstance().reference.child("chat/fam1/$name").downloadUrl
        ShadowLooper.idleMainLooper()
        // downloadUrl succeeds only if an object exists under chat/fam1/<name>, so this proves the
        // upload happened.
        assertTrue(stored.isSuccessful)

        // Both pictures are drawn: the loader fetches each by its name into the cache folder.
        val list = activity.findViewById<MessagesList>(R.id.messagesList)
        // Measuring and laying out the list at 1080×1920 makes the RecyclerView bind its rows, and
        // binding is what starts the picture loads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val drawn = listOf(name, "pic_in").map { File(activity.cacheDir, "$it.webp") }
        // Polls up to 200 times at 10 ms, about 2 s, idling the looper between tries, because the
        // loader writes the .webp files off the main thread.
        repeat(200) { if (!drawn.all(File::exists)) { Thread.sleep(10); ShadowLooper.idleMainLooper() } }
        assertTrue(drawn.all(File::exists))
        val shown = list.allViews().filter { it.visibility == View.VISIBLE }
        assertEquals(2, shown.count { it is ImageView })
        val texts = shown.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), "hello" in texts && texts.none { it.startsWith("firebasestorage://") })
    }

    /**
     * Depth-first list of this view followed by all its descendants; a view that is not a
     * ViewGroup adds only itself.
     */
    private fun View.allViews(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

    @Test
    fun olderPageIsAddedBelowTheShownMessagesNewestFirst() {
        seed(chat, 15) { "m$it" }
        val activity = start()
        val adapter = adapter(activity)
        // 15 messages are seeded but the first page holds only 10.
        assertEquals(10, adapter.itemCount)

        // Asks for the next older page. After idling, all 15 messages must be present in order m15
        // down to m1, with the older five placed below the first ten.
        activity.onLoadMore(1, adapter.itemCount)
        ShadowLooper.idleMainLooper()

        assertEquals((15 downTo 1).map { "m$it" }, (0 until adapter.itemCount).map { adapter.getItem(it)!!.text })
    }

    @Test
    fun movementsLogShowsZoneEntriesWithTheMembersNameAndNoInput() {
        seed(DatabaseSelector.getReference2().child("enlv/fam1"), 1) { "entered://School" }
        val activity = start()
        activity.onOptionsItemSelected(RoboMenuItem(R.id.transfer_btn))
        ShadowLooper.idleMainLooper()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.input).visibility)
        assertEquals("Anna entered School", adapter(activity).getItem(0)!!.text)
    }
}
