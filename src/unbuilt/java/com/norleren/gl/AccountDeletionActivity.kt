/*
 * Runs account deletion as a fixed sequence of steps, with one row per entry in deletionItems that
 * shows a bullet, spinner or done mark. Pressing the delete button calls runNextStep, which
 * advances stepIndex, marks that row in progress and starts the matching storage, database or
 * callable-function delete. Completion marks the row done and calls runNextStep again. After the
 * last step, deleteAccountAndExit signs out, clears local state and opens SplashScreen.
 */
package com.norleren.gl

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.widget.ContentLoadingProgressBar
import app.geoloc.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.backend.Backend
import com.norleren.gl.backend.UserData
import sb.trackEvent
import zb.AppUtils

class AccountDeletionActivity : AppCompatActivity() {
    private val dataBlockLazy = lazy { findViewById<LinearLayout>(R.id.data_to_delete_block) }
    private val deleteButtonLazy = lazy { findViewById<AppCompatButton>(R.id.delete_all_button) }

    /**
     * Rows in the same order as deletionItems, looked up by stepIndex.
     */
    private val itemGroups = ArrayList<ViewGroup>()
    /**
     * -1 means no step has started; runNextStep increments before use, so the first step is 0.
     */
    private var stepIndex = -1
    private val dataBlock: LinearLayout
        get() = dataBlockLazy.value
    private val deleteButton: AppCompatButton
        get() = deleteButtonLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)
        deleteButton.setOnClickListener {
            // Hidden while the steps run; onFailed shows it again.
            it.visibility = View.GONE
            runNextStep()
        }

        deletionItems.forEach { item ->
            layoutInflater.inflate(R.layout.data_with_indicator, dataBlock)
            // inflate with a parent attaches the row and returns the parent, so the new row is the
            // last child.
            val viewGroup = dataBlock.getChildAt(dataBlock.childCount - 1) as ViewGroup
            itemGroups.add(viewGroup)
            // the label is the first text child that is not the bullet
            val label = (0 until viewGroup.childCount).asSequence().map { viewGroup.getChildAt(it) }
                    .firstOrNull { it is TextView && it.text != "•" }
                    ?: throw NoSuchElementException("No element matching predicate was found.")
            (label as TextView).text = item
            viewGroup.setGroupState(Progress.NONE)
        }
    }

    private fun runNextStep() {
        // Reaching the item count, 8 after the step at index 7 completes, means every step
        // finished.
        stepIndex++
        if (stepIndex == deletionItems.size) {
            deleteAccountAndExit()
            return
        }

        // Marks the current row done and starts the next step, so each step begins only after the
        // previous one completes.
        fun onComplete() {
            itemGroups[stepIndex].setGroupState(Progress.DONE)
            runNextStep()
        }

        // A failed step (but the avatar's, which a member may not have) shows its error and stops;
        // the button comes back to run the steps again from it.
        fun onFailed(message: String?) {
            itemGroups[stepIndex].setGroupState(Progress.NONE)
            // Stepping back lets the next button press increment to this same index and retry it.
            stepIndex--
            deleteButton.visibility = View.VISIBLE
            Toast.makeText(this, "Error! $message", Toast.LENGTH_LONG).show()
        }

        itemGroups[stepIndex].setGroupState(Progress.IN_PROGRESS)
        when (stepIndex) {
            // The storage path is groupId/userId.
            0 -> FirebaseStorage.getInstance().getReference("/${AppUtils.settings(this).groupId}/${AppUtils.settings(this).userId}").delete()
                    .addOnCompleteListener { onComplete() }
            1 -> Backend.getDb().child("/history/${AppUtils.settings(this).groupId}/${AppUtils.settings(this).userId}")
                    .removeValue { error, _ -> if (error != null) onFailed(error.message) else onComplete() }
            2 -> Backend.getDb().child("/msg/${AppUtils.settings(this).groupId}")
                    .removeValue { error, _ -> if (error != null) onFailed(error.message) else onComplete() }
            // The callable cleaner3 receives only the group id, as famkey.
            3 -> FirebaseFunctions.getInstance().getHttpsCallable("cleaner3")
                    .call(mapOf("famkey" to AppUtils.settings(this).groupId))
                    .addOnCompleteListener { if (it.isSuccessful) onComplete() else onFailed(it.exception?.message) }
            4 -> Backend.getDb().child("/enlv/${AppUtils.settings(this).groupId}")
                    .removeValue { error, _ -> if (error != null) onFailed(error.message) else onComplete() }
            5 -> Backend.getDb().child("/families/${AppUtils.settings(this).groupId}/members2/${AppUtils.settings(this).userId}")
                    .removeValue { error, _ -> if (error != null) onFailed(error.message) else onComplete() }
            6 -> Backend.getDb().child("/users/${AppUtils.settings(this).userId}").removeValue { error, _ -> if (error != null) onFailed(error.message) else onComplete() }
            // The last step calls deleteMe with no arguments; its success leads to
            // deleteAccountAndExit.
            7 -> FirebaseFunctions.getInstance().getHttpsCallable("deleteMe").call()
                    .addOnCompleteListener { if (it.isSuccessful) onComplete() else onFailed(it.exception?.message) }
        }
    }

    private fun deleteAccountAndExit() {
        // Runs only after every step has completed, so sign-out comes after all remote deletions.
        FirebaseAuth.getInstance().signOut()
        UserData.clearPreferences(this)
        AppUtils.analytics(this).trackEvent("account_deleted")
        KGL.expiryStore.setExpiry(0L)
        AppUtils.settings(this).accountState = -2
        AppUtils.settings(this).user.famKey = null
        AppUtils.settings(this).cache.clear()
        // SplashScreen is started before this activity and the one referenced by expiryStore, if
        // any, are finished.
        startActivity(Intent(this, SplashScreen::class.java))
        KGL.expiryStore.getActivityRef()?.get()?.finish()
        finish()
    }

    /**
     * Finds the bullet, done mark and spinner by tag inside one row and leaves exactly one of them
     * visible for each state.
     */
    private fun ViewGroup.setGroupState(state: Progress) {
        val doneIndicator = findViewWithTag<View>("done_indicator")
        val dotView = findViewWithTag<View>("just_dot")
        val progressBar = findViewWithTag<ContentLoadingProgressBar>("prgoress_indicator")
        when (state) {
            Progress.NONE -> {
                dotView.visibility = View.VISIBLE
                doneIndicator.visibility = View.INVISIBLE // invisible keeps its space in the layout
                progressBar.visibility = View.GONE
            }
            Progress.DONE -> {
                dotView.visibility = View.GONE
                doneIndicator.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
            Progress.IN_PROGRESS -> {
                dotView.visibility = View.GONE
                doneIndicator.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // indeterminateTintList needs API 21
                    progressBar.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
                }
            }
        }
    }

    companion object {
        /**
         * The order is the step order: entry i labels row i and matches branch i of the when in
         * runNextStep.
         */
        private val deletionItems = arrayOf(
                "Avatar",
                "Location history",
                "Chat messages",
                "Chat photos",
                "Places events log",
                "Place in group",
                "Name, phone number, current location, etc.",
                "Email and account record"
        )

        enum class Progress { NONE, IN_PROGRESS, DONE }
    }
}
