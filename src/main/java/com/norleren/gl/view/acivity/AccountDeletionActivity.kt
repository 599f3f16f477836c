/*
 * Deletes the signed-in member's data in a fixed sequence of eight steps, showing one row per step
 * with a dot, a spinner or a check mark, then signs out and returns to the splash screen. onCreate
 * inflates a row per label into groups. The delete button hides itself and calls runStep, which
 * advances the shared index, marks that row in progress and starts that step's Firebase call. Each
 * result handler either calls the onDone closure, which marks the row done and recurses into
 * runStep, or calls onStepFailed, which rolls the index back so the next press retries the failed
 * step. After the last step, finishDeletion clears local and global session state.
 */
package com.norleren.gl.view.acivity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.children
import androidx.core.widget.ContentLoadingProgressBar
import app.geoloc.R
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import app.support.analyticsHelper
import app.support.getKglFromActivity
import app.family.sync.DatabaseSelector

class AccountDeletionActivity : AppCompatActivity() {

    companion object {
        /**
         * Order matters: position i labels row i in groups and must match branch i of the when in
         * runStep, so adding or moving a step means changing both together.
         */
        private val deleteLabelIds = arrayOf(
            R.string.delete_avatar,
            R.string.delete_history,
            R.string.delete_messages,
            R.string.delete_photo,
            R.string.delete_places,
            R.string.delete_place,
            R.string.delete_name,
            R.string.delete_email
        )

        /**
         * NONE shows the dot, IN_PROGRESS shows only the spinner, and DONE shows the check mark.
         */
        enum class IndicatorState { NONE, IN_PROGRESS, DONE }
    }

    private val dataBlock by lazy { findViewById<LinearLayout>(R.id.data_to_delete_block) }

    private val deleteAllButton by lazy { findViewById<AppCompatButton>(R.id.delete_all_button) }

    /**
     * Rows in the same order as deleteLabelIds; index selects the row of the step that is running.
     */
    private val groups = arrayListOf<ViewGroup>()
    /**
     * Starts at -1 so the first runStep increments it to 0, the avatar step.
     */
    private var index = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)
        deleteAllButton.setOnClickListener { onDeleteAllClicked(it) }
        for (id in deleteLabelIds) {
            layoutInflater.inflate(R.layout.data_with_indicator, dataBlock)
            // inflate with a parent attaches the new row and returns the parent, so the new row is
            // read back as the parent's last child.
            val itemLayout = dataBlock.getChildAt(dataBlock.childCount - 1) as ViewGroup
            groups.add(itemLayout)
            // Takes the first TextView child whose text is not the bullet, so the bullet text view
            // in the row layout is skipped.
            val label = (itemLayout.children.firstOrNull { child -> child is TextView && child.text != "•" }
                ?: throw NoSuchElementException("No element matching predicate was found.")) as TextView
            label.text = getString(id)
            setStepState(itemLayout, IndicatorState.NONE)
        }

    }

    /**
     * Runs only after all eight steps have succeeded; it drops the auth session and local user
     * data and resets the shared app state before leaving.
     */
    private fun finishDeletion() {
        FirebaseAuth.getInstance().signOut()
        UserData.clear(this)
        analyticsHelper().logEvent("account_deleted")
        KGL.expiry = 0L
        this.getKglFromActivity().familyStatus = -2
        this.getKglFromActivity().user.famKey = null
        this.getKglFromActivity().family.clear()
        // The splash screen is started before this activity and the one held by KGL.activityRef
        // are finished, so the task always has a screen to show.
        this.startActivity(Intent(this, SplashScreen::class.java))
        KGL.enabled = false
        KGL.activityRef?.get()?.finish()
        this.finish()
    }

    private fun onDeleteAllClicked(view: View) {
        // Hiding the button means no second tap can start another chain of steps while one is
        // already running.
        view.visibility = View.GONE //delete button
        runStep()
    }

    // Runs the deletion steps one after another; each step advances to the next when it completes.
    private fun runStep() {
        // Example: when step 7 (deleteMe) completes, onDone calls runStep, index becomes 8, which
        // equals deleteLabelIds.size, and finishDeletion runs.
        index++
        if (index == deleteLabelIds.size) {
            finishDeletion()
            return
        }
        // A handler calls onDone when its step succeeded, so the next step runs; a failed step
        // stops the sequence there (the avatar's, which a member may not have, never does).
        val onDone: () -> Unit = {
            setStepState(groups[index], IndicatorState.DONE)
            runStep()
        }
        // The row is marked before the request starts, so the spinner shows for the whole time the
        // request is pending.
        setStepState(groups[index], IndicatorState.IN_PROGRESS)
        when (index) {
            // Removes the stored file at familyKey/userId; the result is handed on with the task
            // but does not decide whether the chain continues.
            0 -> FirebaseStorage.getInstance()
                .getReference("/${this.getKglFromActivity().familyKey}/${this.getKglFromActivity().userId}")
                .delete().addOnCompleteListener {
                    onStorageDeleted(onDone, it)
                }

            1 -> DatabaseSelector.getReference2()
                .child("/history/${this.getKglFromActivity().familyKey}/${this.getKglFromActivity().userId}")
                .removeValue { error, reference ->
                    onHistoryDeleted(onDone, error, reference)
                }

            // Removes the whole messages node of the family, not just this user's messages.
            2 -> DatabaseSelector.getReference2().child("/msg/${this.getKglFromActivity().familyKey}")
                .removeValue { error, reference ->
                    onMessagesDeleted(onDone, error, reference)
                }

            // Step 3 runs in the Cloud Function "cleaner3" with the family key under "famkey"; a
            // failed task stops the chain.
            3 -> FirebaseFunctions.getInstance().getHttpsCallable("cleaner3").call(
                mapOf(
                    Pair(
                        "famkey",
                        this.getKglFromActivity().familyKey
                    )
                )
            ).addOnCompleteListener {
                onPhotosDeleted(onDone, it)
            }

            4 -> DatabaseSelector.getReference2().child("/enlv/${this.getKglFromActivity().familyKey}")
                .removeValue { error, reference ->
                    onPlacesDeleted(onDone, error, reference)
                }

            // Removes only this user's entry under the family's members2 node.
            5 -> DatabaseSelector.getReference2()
                .child("/families/${this.getKglFromActivity().familyKey}/members2/${this.getKglFromActivity().userId}")
                .removeValue { error, reference ->
                    onMemberDeleted(onDone, error, reference)
                }

            6 -> DatabaseSelector.getReference2()
                .child("/users/${this.getKglFromActivity().userId}")
                .removeValue { error, reference ->
                    onUserDeleted(onDone, error, reference)
                }

            // The final step calls the "deleteMe" function with no arguments; only after it
            // succeeds does index reach the end and finishDeletion run.
            7 -> {
                FirebaseFunctions.getInstance().getHttpsCallable("deleteMe")
                    .call().addOnCompleteListener { onDeleteMeResult(onDone, it) }
            }
        }
    }

    private fun onUserDeleted(
        onDone: () -> Unit,
        error: DatabaseError?,
        reference: DatabaseReference
    ) {
        if (error != null) return onStepFailed(error.message)
        onDone()
    }

    /**
     * Task-based handler: any failed task goes to onStepFailed with the exception's message, which
     * may be null.
     */
    private fun onDeleteMeResult(onDone: () -> Unit, task: Task<*>) {
        if (!task.isSuccessful) return onStepFailed(task.exception?.message)
        onDone()
    }

    private fun onStorageDeleted(onDone: () -> Unit, task: Task<*>) {
        onDone()
    }

    private fun onHistoryDeleted(
        onDone: () -> Unit,
        error: DatabaseError?,
        reference: DatabaseReference
    ) {
        if (error != null) return onStepFailed(error.message)
        onDone()
    }

    private fun onMessagesDeleted(
        onDone: () -> Unit,
        error: DatabaseError?,
        reference: DatabaseReference
    ) {
        if (error != null) return onStepFailed(error.message)
        onDone()
    }

    private fun onPhotosDeleted(
        onDone: () -> Unit,
        task: Task<*>
    ) {
        if (!task.isSuccessful) return onStepFailed(task.exception?.message)
        onDone()
    }

    private fun onPlacesDeleted(
        onDone: () -> Unit,
        error: DatabaseError?,
        reference: DatabaseReference
    ) {
        if (error != null) return onStepFailed(error.message)
        onDone()
    }

    private fun onMemberDeleted(
        onDone: () -> Unit,
        error: DatabaseError?,
        reference: DatabaseReference
    ) {
        if (error != null) return onStepFailed(error.message)
        onDone()
    }

    /** A failed step shows its error and stops; the button comes back to run the steps again from it. */
    private fun onStepFailed(message: String?) {
        // Resets the failed row to its dot before the index moves, while groups[index] still
        // points at that row.
        setStepState(groups[index], IndicatorState.NONE)
        // Example: if the messages step at index 2 fails, index becomes 1; the next press calls
        // runStep, which increments it back to 2 and retries that step, while the done rows stay
        // done.
        index--
        deleteAllButton.visibility = View.VISIBLE
        Toast.makeText(this, "Error! $message", Toast.LENGTH_LONG).show()
    }

    /**
     * Views are found by tag in each row, so every row layout must carry all three tags.
     */
    private fun setStepState(indicatorLayout: ViewGroup, state: IndicatorState) {
        val checkIcon: View = indicatorLayout.findViewWithTag("done_indicator")
        val dotIcon: View = indicatorLayout.findViewWithTag("just_dot")
        val progressBar: ProgressBar =
            indicatorLayout.findViewWithTag<ContentLoadingProgressBar>("prgoress_indicator")
        when (state) {
            IndicatorState.NONE -> {
                dotIcon.visibility = View.VISIBLE; checkIcon.visibility = View.INVISIBLE
            }

            // Returns early so the progress bar stays visible; NONE and DONE fall through to hide
            // it.
            IndicatorState.IN_PROGRESS -> {
                dotIcon.visibility = View.GONE
                checkIcon.visibility = View.INVISIBLE
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = true
                progressBar.indeterminateTintList =
                    ColorStateList.valueOf(Color.WHITE)
                return
            }

            IndicatorState.DONE -> {
                dotIcon.visibility = View.GONE
                checkIcon.visibility = View.VISIBLE
            }
        }
        progressBar.visibility = View.GONE
    }

}
