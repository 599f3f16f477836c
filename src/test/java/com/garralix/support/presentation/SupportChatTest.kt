/*
 * Drives the support chat screens against test database, auth and storage instances, signed in
 * anonymously. Each chat lives in two parallel trees: a full record with its messages, and a
 * summary. seedChat writes both trees; start opens SupMainActivity, and current reads the
 * navigation host's primary fragment, which is either the chat list or a SupChatFragment. Work on
 * the main looper is settled with idle(), and work on other threads is awaited with waitFor's
 * bounded polling. RecyclerViews are measured and laid out by hand, because their children exist
 * only after layout.
 */
package com.garralix.support.presentation

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.chat2.MessageAdapter
import app.geoloc.R
import com.garralix.support.presentation.chatScreen.SupChatFragment
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The support chat: the list of chats, a new chat under a topic, messages both ways and the rating. */
@RunWith(RobolectricTestRunner::class)
class SupportChatTest {
    private lateinit var uid: String
    /**
     * Uses the FirebaseApp named "chat" rather than the default app; every path below is read and
     * written through it.
     */
    private val db get() = FirebaseDatabase.getInstance(FirebaseApp.getInstance("chat")).reference
    private fun chats() = db.child("ChatRepository/geoloc/app-geoloc")
    private fun summaries() = db.child("FastChatRepository/geoloc/app-geoloc")

    @Before
    fun setUp() {
        // Resetting all three services keeps earlier tests' data, user and uploads out. uid is
        // read only after idle(), because sign-in completes through the main looper.
        FirebaseDatabase.resetForTests()
        FirebaseAuth.resetForTests()
        FirebaseStorage.resetForTests()
        FirebaseAuth.getInstance().signInAnonymously()
        idle()
        uid = FirebaseAuth.getInstance().uid!!
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /** Work handed to other threads (list diffs, the first message of a new chat) ends here. */
    private fun waitFor(done: () -> Boolean) {
        // Makes at most 200 tries 10 ms apart, about 2 s. On timeout it returns without failing,
        // so the assertion that follows reports the problem.
        for (i in 1..200) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * The task completes only once the looper is idled. result throws if the task failed or is
     * still pending.
     */
    private fun read(ref: com.google.firebase.database.DatabaseReference): DataSnapshot = ref.get().also { idle() }.result

    /** A chat of the user (or of [user]) with one message, in the full record and the summary. */
    private fun seedChat(id: String, status: String, user: String = uid) {
        // Status goes into both trees. The summary's copy is the one newChatOnlyWhenNoneIsOpen
        // later changes to "done".
        chats().child(id).setValue(mapOf("id" to id, "userId" to user, "tag" to "Payment", "status" to status, "isReadByUser" to true,
            "messages" to mapOf("m1" to mapOf("id" to "m1", "chatId" to id, "message" to "Hi", "userId" to user, "date" to 1L))))
        summaries().child(id).setValue(mapOf("id" to id, "userName" to user, "lastMessageTime" to 1L, "lastMessage" to "Hi",
            "isReadByAgent" to false, "isReadByUser" to true, "isLastByUser" to true, "status" to status, "tag" to "Payment",
            "tagKey" to "payment", "type" to "justText", "pushId" to "", "isMuted" to false))
        idle()
    }

    private fun start(): Activity = Robolectric.buildActivity(SupMainActivity::class.java).setup().get().also { idle() }

    /**
     * The primary navigation fragment is the visible screen. The !! fails if none is set.
     */
    private fun current(activity: Activity): Fragment =
        ((activity as SupMainActivity).supportFragmentManager.findFragmentById(R.id.sup_nav_host) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    private fun chatFragment(activity: Activity) = current(activity) as SupChatFragment

    private fun send(fragment: Fragment, text: String) {
        fragment.requireView().findViewById<EditText>(R.id.sup_message_input).setText(text)
        // Idling lets work posted by the send handler run before the caller checks anything.
        fragment.requireView().findViewById<View>(R.id.sup_send).performClick()
        idle()
    }

    private fun shownMessages(fragment: Fragment) =
        (fragment.requireView().findViewById<RecyclerView>(R.id.sup_messages).adapter as MessageAdapter).currentList

    @Test
    fun chatFromTheListTakesTextAndShowsTheAgentsReply() {
        seedChat("c1", "process")
        // The other user's chat is expected to stay off the list, which is why the item count is
        // 1.
        seedChat("c2", "process", user = "someone else")
        val activity = start()
        val list = current(activity).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Without measure and layout the list has no child views to click.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)

        list.getChildAt(0).performClick()
        idle()
        val chat = chatFragment(activity)
        send(chat, "Still not paid")
        // Dated a minute ahead, the agent's reply is expected last, after the message just sent.
        chats().child("c1/messages/m9").setValue(mapOf("id" to "m9", "chatId" to "c1", "message" to "We are on it", "userId" to "agent", "date" to System.currentTimeMillis() + 60_000))
        waitFor { shownMessages(chat).size == 3 }

        assertEquals(listOf("Hi", "Still not paid", "We are on it"), shownMessages(chat).map { it.message })
        assertEquals("Still not paid", read(summaries().child("c1/lastMessage")).value)
    }

    @Test
    fun newChatOnlyWhenNoneIsOpen() {
        seedChat("c1", "process")
        val activity = start()
        val retry = current(activity).requireView().findViewById<Button>(R.id.retryButton)
        // While c1's summary says "process", the retry tap is expected to stay off the chat
        // screen. Once the status is "done", it opens a new chat with no chatId argument.
        retry.performClick()
        idle()
        assertTrue(current(activity) !is SupChatFragment)

        summaries().child("c1/status").setValue("done")
        idle()
        retry.performClick()
        idle()
        assertNull(chatFragment(activity).arguments?.getString("chatId"))
    }

    /** The new-chat screen, with one topic to pick: Camera. */
    private fun newChat(): Pair<Activity, SupChatFragment> {
        // With a single tag stored, the first radio button that pickTopic clicks is Camera.
        db.child("MultiTagRepository/geoloc/app-geoloc/camera").setValue(mapOf("key" to "camera", "priority" to 1L, "translation" to mapOf("en" to "Camera")))
        idle()
        val activity = start()
        return activity to chatFragment(activity)
    }

    private fun pickTopic(chat: SupChatFragment) =
        (chat.requireView().findViewById<RadioGroup>(R.id.sup_tags).getChildAt(0) as RadioButton).performClick()

    @Test
    fun newChatNeedsATopicAndIsStoredUnderIt() {
        val (_, chat) = newChat()
        send(chat, "The camera is black")
        // Sending before picking a topic is expected to show a toast and store nothing.
        assertEquals(chat.getString(R.string.sup_choose_topic), ShadowToast.getTextOfLatestToast())
        assertNull(read(chats()).value)

        pickTopic(chat)
        send(chat, "The camera is black")
        // A new chat's first message is written off the main thread, so the test polls until it
        // exists.
        waitFor { read(chats()).children.singleOrNull()?.child("messages")?.exists() == true }

        val stored = read(chats()).children.single()
        assertEquals("Camera", stored.child("tag").value)
        assertEquals(listOf("The camera is black"), stored.child("messages").children.map { it.child("message").value })
        // The stored tag is the translated name "Camera", and the summary is expected to start as
        // "unreviewed".
        assertEquals("unreviewed", read(summaries()).children.single().child("status").value)

        // The next open lists the new chat; the chat's own toolbar is the only title bar.
        val next = start()
        val list = current(next).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(1, list.adapter!!.itemCount)
        assertNull((next as SupMainActivity).supportActionBar)
    }

    @Test
    fun newChatWhoseFirstMessageFailsShowsTheError() {
        val (activity, chat) = newChat()
        pickTopic(chat)
        // A file that does not exist makes the upload fail, and the new-chat screen is expected to
        // show the error in its label.
        attach(activity, chat, File("/nonexistent/pic.png"))
        send(chat, "see picture")
        val error = chat.requireView().findViewById<TextView>(R.id.sup_chat_error)
        waitFor { error.text.isNotEmpty() }
        assertEquals("Failed to upload image", error.text.toString())
    }

    private fun attach(activity: Activity, chat: SupChatFragment, file: File) {
        chat.requireView().findViewById<View>(R.id.sup_attach).performClick()
        // The attach tap starts an activity for result. Returning RESULT_OK with the file's URI
        // delivers it as the picked image.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    private fun openChat(withRecord: Boolean = true): Pair<Activity, SupChatFragment> {
        seedChat("c1", "process")
        // Removing only the full record leaves the summary, so c1 is still listed but opening it
        // finds no record.
        if (!withRecord) chats().child("c1").removeValue()
        val activity = start()
        val list = current(activity).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.getChildAt(0).performClick()
        idle()
        return activity to chatFragment(activity)
    }

    @Test
    fun pictureWithoutTextIsSentButAnEmptyMessageIsNot() {
        val (activity, chat) = openChat()
        // Text made only of spaces counts as an empty message.
        send(chat, "  ")
        assertEquals("Empty message", ShadowToast.getTextOfLatestToast())

        attach(activity, chat, File.createTempFile("pic", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        send(chat, "")

        // m1 is the seeded message, so the single other child must be the picture message.
        val sent = read(chats().child("c1/messages")).children.single { it.key != "m1" }
        val image = (sent.child("images").value as List<*>).single() as String
        // The stored image entry is expected to be a file URI that points to an existing file.
        assertTrue(image, File(Uri.parse(image).path!!).isFile)
    }

    @Test
    fun failedUploadEndsTheSendWithAnError() {
        val (activity, chat) = openChat()
        attach(activity, chat, File("/nonexistent/pic.png"))
        send(chat, "see picture")

        assertEquals("Failed to upload image", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, chat.requireView().findViewById<ProgressBar>(R.id.sup_send_progress).visibility)
        // Only the seeded m1 remains, showing that nothing was written for the failed send.
        assertEquals(1, read(chats().child("c1/messages")).children.count())
    }

    @Test
    fun ownMessageNotYetDatedIsListedWithoutADate() {
        val (_, chat) = openChat()
        // This message has no date field, and the list is still expected to show both messages as
        // two rows.
        chats().child("c1/messages/m2").setValue(mapOf("id" to "m2", "chatId" to "c1", "message" to "Pending", "userId" to uid))
        waitFor { shownMessages(chat).size == 2 }
        val messages = chat.requireView().findViewById<RecyclerView>(R.id.sup_messages)
        messages.measure(0, 0); messages.layout(0, 0, 1080, 1920)
        assertEquals(2, messages.childCount)
    }

    @Test
    fun ratingIsStoredOnTheChatAndInTheRequestMessage() {
        val (_, chat) = openChat()
        // A reviewRequest message from the agent, whose text is "0", is expected to render as a
        // RatingViewHolder with stars.
        chats().child("c1/messages/r1").setValue(mapOf("id" to "r1", "chatId" to "c1", "message" to "0", "userId" to "agent", "type" to "reviewRequest", "date" to 5L))
        waitFor { shownMessages(chat).size == 2 }
        val messages = chat.requireView().findViewById<RecyclerView>(R.id.sup_messages)
        messages.measure(0, 0); messages.layout(0, 0, 1080, 1920)
        val stars = (0 until messages.childCount).map { messages.getChildViewHolder(messages.getChildAt(it)) }
            .filterIsInstance<MessageAdapter.RatingViewHolder>().single().stars
        // Calling the listener directly with fromUser true acts as a user picking 5 stars.
        stars.onRatingBarChangeListener.onRatingChanged(stars, 5f, true)
        idle()

        assertEquals(5L, read(chats().child("c1/review")).value)
        assertEquals(5L, read(summaries().child("c1/review")).value)
        // The rating of 5 is stored as the number 5 on the chat and the summary, and as the text
        // "5" in the request message.
        assertEquals("5", read(chats().child("c1/messages/r1/message")).value)
    }

    @Test
    fun missingChatShowsNotFound() {
        val (_, chat) = openChat(withRecord = false)
        assertEquals("Чат не найден", chat.requireView().findViewById<TextView>(R.id.sup_chat_error).text.toString())
    }

    @Test
    fun longPressCopiesAMessageAndATapDoesNot() {
        val (activity, chat) = openChat()
        val messages = chat.requireView().findViewById<RecyclerView>(R.id.sup_messages)
        messages.measure(0, 0); messages.layout(0, 0, 1080, 1920)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // A plain tap must leave the clipboard empty. Only the long press below copies the message
        // text.
        messages.getChildAt(0).performClick()
        assertNull(clipboard.primaryClip)

        messages.getChildAt(0).performLongClick()
        assertEquals("Hi", clipboard.primaryClip!!.getItemAt(0).text)
    }
}
