/*
 * Hosts a family chat screen that switches between two lists of messages, each backed by its own
 * lazily built ChatAdapter and its own database node. The active adapter follows movementsMode:
 * the transfer menu item flips the mode, swaps the adapter on the list and reruns onStart to
 * refresh the title, icon and input visibility. Older pages load on demand through one-shot
 * queries keyed on the oldest shown message. Images are sent through a document picker or a share
 * intent, and are opened from a shared-preferences URI, the external app folder or the cache,
 * downloading first when needed. Companion flags hold whether a screen is started and whether
 * scrolling is briefly suppressed during programmatic scrolls.
 */
package com.norleren.gl.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import app.geoloc.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.norleren.gl.view.acivity.MainActivity
import com.norleren.gl.view.acivity.SplashScreen
import app.recording.PermissionDialogFragment
import app.support.copyFileTo
import app.support.getKglFromActivity
import app.support.getSubtitle
import app.support.hasPermission
import app.family.sync.DatabaseSelector
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import java.io.File
import com.stfalcon.chatkit.commons.ImageLoader
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.uiThread

/**
 * Acts as its own ChatKit listener for image loading, paging, text input, attachments and message
 * clicks, so each callback reads the current movementsMode and reaches the matching adapter and
 * database node.
 */
class ChatActivity : AppCompatActivity(), ImageLoader,
    MessagesListAdapter.OnLoadMoreListener, MessageInput.InputListener, MessageInput.AttachmentsListener,
    MessagesListAdapter.OnMessageClickListener<Message> {
    /**
     * State held here is shared by every instance of the activity, not kept per screen.
     */
    companion object ChatFlags {
        private const val READ_REQUEST_CODE = 61726

        /**
         * Volatile makes a write from one thread visible to reads on other threads; the shown code
         * sets it true before a programmatic scroll and clears it about 500 ms later.
         */
        @Volatile
        private var suppressScroll: Boolean = false
        /**
         * Set true in onStart and false in onStop, so it tracks the started state of whichever
         * instance changed it last.
         */
        private var resumed = false

        fun setSuppressScroll(value: Boolean) {
            suppressScroll = value
        }

        fun isResumed(): Boolean {
            return resumed
        }

        private fun resetSuppressScroll() {
            suppressScroll = false
        }

        private fun resetSuppressScrollDelayed() {
            suppressScroll = false
        }
    }

    /**
     * Building the adapter also wires the paging listener and starts loadMessages, so first access
     * has side effects; onDestroy checks familyActive to avoid building it only to release it.
     */
    private val familyAdapter by lazy {
        val adapter = ChatAdapter(getKglFromActivity().family, this)
        setupAdapter(adapter)
        adapter
    }
    private val movementsAdapter by lazy {
        val adapter = ChatAdapter(getKglFromActivity().family, this, movements = true)
        setupAdapter(adapter)
        adapter
    }
    private val messagesList by lazy { findViewById<MessagesList>(R.id.messagesList) }
    private val messageInput by lazy { findViewById<MessageInput>(R.id.input) }
    /**
     * False shows the family chat and true the movements list; activeAdapter, the database refs,
     * delete_all and onStart all branch on it.
     */
    private var movementsMode = false
    /**
     * Set once the family adapter has been used, in onStart or on a mode switch, so onDestroy
     * releases only adapters that were built.
     */
    private var familyActive = false
    private var movementsActive = false
    /**
     * Kept from onCreateOptionsMenu so onStart can swap its icon; it is null until the menu is
     * created, and then the icon update is skipped.
     */
    private var transferItem: MenuItem? = null
    private val activeAdapter: ChatAdapter
        get() = if (movementsMode) movementsAdapter else familyAdapter
    /**
     * Built fresh on each access as "/msg/" plus the family key, so it always follows the current
     * family.
     */
    private val messageDbRef: DatabaseReference
        get() = DatabaseSelector.getReference2().child("/msg/" + getKglFromActivity().familyKey)
    private val enlvDbRef: DatabaseReference
        get() = DatabaseSelector.getReference2().child("/enlv/" + getKglFromActivity().familyKey)

    /**
     * Compares canonical paths with a trailing separator, so "..", symlinks and sibling names
     * cannot pass: with base /a/app, /a/app/x.webp passes, /a/appx/x.webp fails, and
     * /a/app/../y.webp resolves to /a/y.webp and fails; the base itself also fails.
     */
    private fun isWithin(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    private fun setupAdapter(adapter: ChatAdapter) {
        adapter.setOnLoadMoreListener(this)
        adapter.loadMessages()
        adapter.setImageLoader(this)
    }

    private fun uploadFile(uri: Uri) {
        val toast = Toast.makeText(this, R.string.upload_start, Toast.LENGTH_SHORT)
        toast.show()
        ImageUploader(this).upload(uri)
    }

    /**
     * With pageKey k50 and keys k41 to k50 in the node, endAt plus limitToLast(10) returns all
     * ten, and filtering out k50, which is already shown, leaves nine older messages.
     */
    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        // The anchor for the next page is the oldest message shown (the last item). A null item or
        // a message without a key stops paging.
        val oldest = activeAdapter.getItem(activeAdapter.itemCount - 1) ?: return
        val pageKey = oldest.fireKey ?: return
        val ref = if (movementsMode) enlvDbRef else messageDbRef
        val query = ref.orderByKey()
            .endAt(pageKey).limitToLast(10)
        // Syncing is turned on only for this read; both callbacks remove the listener and turn
        // syncing off, making it a single fetch.
        query.keepSynced(true)
        query.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                query.removeEventListener(this)
                query.keepSynced(false)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    runOnUiThread {
                        val messages = snapshot.children
                            .asSequence().filter { it.key != pageKey }.map {
                            val message = it.getValue(Message::class.java)
                            message?.fireKey = it.key!!
                            message
                        }.toList()
                        // The page comes oldest first; reversed, it follows the newest-first list.
                        activeAdapter.addToEnd(messages, true)
                        // Adding rows can move the list, so the flag stays set until the delayed
                        // reset about half a second later.
                        setSuppressScroll(true)
                        messagesList.postDelayed({ setSuppressScroll(false) }, 500)
                    }
                }
                query.removeEventListener(this)
                query.keepSynced(false)
            }
        })
    }

    override fun onMessageClick(message: Message?) {
        if (message == null)
            return
        val msg = message.message
        if (!msg.contains("firebasestorage://"))
            return
        val fileName = msg.substring(18)
        if (message.mine) {
            // Own images are found by file name in the "uri" preferences; with no stored entry the
            // click does nothing.
            val sp = getSharedPreferences("uri", Context.MODE_PRIVATE)
            val strUri = sp.getString(fileName, null) ?: return
            val uri = Uri.parse(strUri)
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*").setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Read access is granted to every activity that can handle the view intent, so
            // whichever viewer the user picks can open the content URI.
            val resInfoList = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val appDir = File(Environment.getExternalStorageDirectory().absolutePath + Paths.appDir())
                val file = File(Environment.getExternalStorageDirectory().absolutePath + Paths.appDir() + "/" + fileName + ".webp")
                val cacheFile = File(cacheDir, fileName + ".webp")
                // Both the external copy and the cache copy must resolve inside their folders, so
                // a file name with path segments cannot reach other locations.
                if (!isWithin(appDir, file) || !isWithin(cacheDir, cacheFile))
                    return
                if (!file.exists()) {
                    if (!cacheFile.exists()) {
                        // Neither copy exists, so the image is downloaded off the main thread and
                        // the click is replayed on the UI thread, where it takes the copy path if
                        // the cache file now exists.
                        doAsync {
                            FirebaseDownloader(fileName, this@ChatActivity).download()
                            uiThread {
                                onMessageClick(message)
                            }
                        }
                        return
                    }
                    // The cached image is copied into the app folder so the viewer gets a file
                    // that stays outside the cache.
                    file.parentFile?.mkdir()
                    file.createNewFile()
                    cacheFile.copyFileTo(file)
                }
                val uri = if (Build.VERSION.SDK_INT < 24) {
                    Uri.fromFile(file)
                } else {
                    FileProvider.getUriForFile(this, "app.geoloc.fileprovider", file)
                }
                intent.setDataAndType(uri, "image/*")
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(intent)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 567 is not handled in onRequestPermissionsResult, so the user must
                // tap the message again after granting.
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 567)
            }
        }
    }

    override fun onAddAttachments() {
        // From Android P the picker is opened without asking for storage permission; older
        // versions need WRITE_EXTERNAL_STORAGE first, requested with code 666, which
        // onRequestPermissionsResult uses to call this method again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/*"
                // The persistable flag lets onActivityResult keep read access to the picked image
                // after this activity ends.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            startActivityForResult(intent, READ_REQUEST_CODE)
            return
        } else if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                666)
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == READ_REQUEST_CODE) {
            suppressScroll = true
            messagesList.smoothScrollToPosition(0)
            suppressScroll = false
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.also { uri ->
                    contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    uploadFile(uri)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only the hard keyboard becoming available triggers a scroll to position 0, the newest
        // message.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            suppressScroll = true
            messagesList.scrollToPosition(0)
            messagesList.postDelayed({ resetSuppressScroll() }, 500)
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The placeholders are passed back in as arguments, so the stored templates still hold
        // positional slots for later formatting.
        Message.enterTemplate = getString(R.string.message_entered_zone, "%1\$s", "%2\$s")
        Message.exitTemplate = getString(R.string.message_out_of_zone, "%1\$s", "%2\$s")
        try {
            getKglFromActivity().ensureLoggedIn()
        } catch (e: UninitializedPropertyAccessException) {
            startActivity(Intent(this, SplashScreen::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_new_chat)
        setSupportActionBar(findViewById<Toolbar>(R.id.chat_toolbar))
        supportActionBar!!.setTitle(R.string.family_chat)
        supportActionBar!!.subtitle = getSubtitle()
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val root = findViewById<View>(R.id.root)
        // The system bars' insets pad the content, so the input stays above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            v.setPadding(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
            insets
        }
        messageInput.setInputListener(this)
        messageInput.setAttachmentsListener(this)
        messagesList.setAdapter(activeAdapter)
        // Without a MIME type there is no share intent to handle, so setup ends here.
        val type = intent.type ?: return
        // Shared text is sent as a message; any other shared type is treated as a stream URI and
        // uploaded as an image.
        if (Intent.ACTION_SEND == intent.action) {
            if (type.contains("text")) {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.also {
                    send(Message(it))
                }
            } else {
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.also { uri ->
                    uploadFile(uri)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu == null) return false
        menuInflater.inflate(R.menu.chat_menu, menu)
        menu.findItem(R.id.delete_all)?.apply {
            // The option is hidden when user.role is true.
            isVisible = !getKglFromActivity().user.role
        }
        transferItem = menu.findItem(R.id.transfer_btn)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        if (familyActive)
            // Each check skips an adapter never touched, since reading the lazy property would
            // build it and load messages.
            familyAdapter.release()
        if (movementsActive)
            movementsAdapter.release()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val intent = Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                startActivity(intent)
                finish()
            }
            R.id.delete_all -> {
                // On confirmation the whole node for the current mode is removed from the database
                // and the local list is cleared.
                alert {
                    messageResource = R.string.delete_all_messages
                    positiveButton(android.R.string.yes) {
                        val adapter = if (movementsMode) {
                            enlvDbRef.removeValue()
                            movementsAdapter
                        } else {
                            messageDbRef.removeValue()
                            familyAdapter
                        }
                        adapter.clear()
                    }
                    negativeButton(android.R.string.no) { }
                }.show()
            }
            R.id.permissions_btn -> {
                PermissionDialogFragment(2L).show(fragmentManager, "")
            }
            R.id.transfer_btn -> {
                // Marking the adapter active before setAdapter lets onDestroy release it, and
                // calling onStart refreshes the title, icon and input visibility for the new mode.
                movementsMode = !movementsMode
                if (movementsMode)
                    movementsActive = true
                else
                    familyActive = true
                supportActionBar?.title = getString(if (movementsMode) R.string.movements else R.string.family_chat)
                messagesList.setAdapter(activeAdapter)
                onStart()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only code 666, from onAddAttachments, is handled; an empty or denied result stops
            // here, and a grant reopens the picker.
            666 -> {
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    return
                onAddAttachments()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        resumed = true
        // Cancels the notification with this id whenever the chat becomes visible.
        notificationManager.cancel(15030894)
        if (movementsMode)
            movementsActive = true
        else
            familyActive = true
        suppressScroll = true
        messagesList.scrollToPosition(0)
        messagesList.postDelayed({ resetSuppressScrollDelayed() }, 500)
        // Movements cannot be written to, so the input is hidden in that mode.
        messageInput.visibility = if (movementsMode) View.GONE else View.VISIBLE
        supportActionBar?.title = getString(if (movementsMode) R.string.movements else R.string.family_chat)
        transferItem?.setIcon(if (movementsMode) R.drawable.ic_chat_menu else R.drawable.ic_transfer)
    }

    override fun onStop() {
        super.onStop()
        resumed = false
    }

    override fun onSubmit(input: CharSequence?): Boolean {
        // Returning false tells MessageInput the input was not accepted, so it is not cleared.
        if (input == null)
            return false
        send(Message(input.toString()))
        return true
    }

    override fun loadImage(imageView: ImageView, url: String?, payload: Any?) {
        if (url == null)
            return
        // The source may call back from a background thread, so the drawable is set on the UI
        // thread.
        val imageLoaderCallback: (Drawable) -> Unit = {
            runOnUiThread {
                imageView.setImageDrawable(it)
            }
        }
        val src: ImageSource = when {
            url.contains("localstorage://") ->
                ImageUploader(this, url.substring(15))
            url.contains("firebasestorage://") ->
                FirebaseDownloader(url.substring(18), this)
            else -> HttpSource(url, this)
        }
        src.load(imageLoaderCallback)
    }
}
