/*
 * Runs account deletion as a fixed chain of steps. onCreate adds one row per entry in stepLabels.
 * A tap on the action button starts advanceDeletion, which issues one Firebase Storage, Realtime
 * Database or Cloud Functions call for each value of currentStep. Each call's completion callback
 * marks its row DONE and calls advanceDeletion again, so the steps run strictly one after another.
 * After the last step, logOutAndExit signs out, clears local state and reopens SplashScreen.
 * stepViews and stepLabels must keep the same length, because currentStep indexes both.
 */
package com.norleren.gl.view.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.children
import androidx.core.widget.ContentLoadingProgressBar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.norleren.gl.KGL
import com.norleren.gl.R
import com.norleren.gl.backend.user.UserData
import database.DatabaseHolder
import tracking.track
import util.AppHelper

class AccountDeletionActivity : AppCompatActivity() {

    private val stepsContainer by lazy { findViewById<LinearLayout>(R.id.stepsList) }
    private val actionButton by lazy { findViewById<AppCompatButton>(R.id.actionBtn) }
    /**
     * Rows in the same order as stepLabels; advanceDeletion indexes this list with currentStep.
     */
    private val stepViews = ArrayList<ViewGroup>()
    /**
     * -1 means deletion has not started, so the first advanceDeletion call moves it to 0.
     */
    private var currentStep = -1

    companion object {

        enum class ProgressState {
            NONE, IN_PROGRESS, DONE
        }

        /**
         * The order sets the row order on screen, and the size (8) is the value at which
         * advanceDeletion stops and logs out.
         */
        private val stepLabels = arrayOf(
            R.string.steps_del_storage,
            R.string.steps_del_messages,
            R.string.steps_del_enlivens,
            R.string.steps_del_loc,
            R.string.steps_del_members,
            R.string.steps_del_user,
            R.string.steps_prepare_authstuff,
            R.string.delete_account
        )

        /**
         * Looks up the three indicators by view tag inside one row, so every step_marker row needs
         * all three tags.
         */
        private fun setStepState(step: ViewGroup, state: ProgressState) {

            val donePic = step.findViewWithTag<View>("done_indicator")
            val dot = step.findViewWithTag<View>("just_dot")
            val progressPic = step.findViewWithTag<ContentLoadingProgressBar>("prgoress_indicator")


            when (state) {
                ProgressState.NONE -> {
                    donePic.visibility = View.INVISIBLE
                    dot.visibility = View.VISIBLE
                }
                ProgressState.IN_PROGRESS -> {
                    donePic.visibility = View.INVISIBLE
                    dot.visibility = View.GONE
                    progressPic.visibility = View.VISIBLE
                    progressPic.isIndeterminate = true
                    progressPic.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
                    // Returns early so the shared line at the end does not hide the spinner it
                    // just showed.
                    return
                }
                ProgressState.DONE -> {
                    donePic.visibility = View.VISIBLE
                    dot.visibility = View.GONE
                }
            }
            // every state except IN_PROGRESS hides the progress indicator
            progressPic.visibility = View.GONE
        }


    }

    /**
     * The splash screen is started before this activity and the one reached through KGL are
     * finished. Auth, user data, timestamp, stage, family key and cached data are all cleared
     * first.
     */
    private fun logOutAndExit() {
        FirebaseAuth.getInstance().signOut()

        UserData.clear(this)
        AppHelper.analytics(this).track("account_deleted")

        val kgl = KGL
        kgl.setLastTimestamp(0)

        AppHelper.settings(this).setStage(-2)
        AppHelper.settings(this).member().setFamKey(null)
        AppHelper.settings(this).cachedData().clear()

        startActivity(Intent(this, SplashScreen::class.java))

        kgl.setActive(false)
        kgl.activityRef()?.get()?.finish()
        finish()
    }

    private fun advanceDeletion() {
        // With 8 labels, the ninth call brings currentStep to 8 and ends the chain.
        currentStep++

        if (currentStep == stepLabels.size) {
            logOutAndExit();
            return
        }

        // Recursion happens from async callbacks, not nested calls, so the stack does not grow per
        // step. The lambda runs whether the step's call succeeded or failed, so a failed step does
        // not stop the chain.
        val nxt = {
            setStepState(stepViews[currentStep] , ProgressState.DONE)
            advanceDeletion()
        }

        setStepState(stepViews[currentStep], ProgressState.IN_PROGRESS)
        when (currentStep) {
            0 -> {
                FirebaseStorage.getInstance().getReference("/${AppHelper.settings(this).famKey()}/${AppHelper.settings(this).userId()}").delete().addOnCompleteListener { nxt() }
            }
            1 -> {
                DatabaseHolder.rootRef()
                    .child("/history/${AppHelper.settings(this).famKey()}/${AppHelper.settings(this).userId()}")
                    .removeValue { _, _ -> nxt() }
            }
            2 -> {
                DatabaseHolder
                    .rootRef()
                    .child("/msg/${AppHelper.settings(this).famKey()}")
                    .removeValue {_, _ -> nxt()}
            }
            3 -> {
                FirebaseFunctions.getInstance().getHttpsCallable("cleaner3")
                        .call(mapOf(Pair("famkey", AppHelper.settings(this).famKey())))
                        .addOnCompleteListener { nxt() }
                }
            4 -> {
                DatabaseHolder
                    .rootRef()
                    .child("/enlv/${AppHelper.settings(this).famKey()}")
                    .removeValue { _, _ -> nxt() }


            }
            5 -> {

                DatabaseHolder.rootRef().child("/families/${AppHelper.settings(this).famKey()}/members2/${AppHelper.settings(this).userId()}").removeValue({_,_ -> nxt() })

            }
            6 -> {
                DatabaseHolder
                    .rootRef()
                    .child("/users/${AppHelper.settings(this).userId()}").removeValue { _, _ -> nxt() }

            }
            7 -> {


                // After this callable completes, the next advance reaches stepLabels.size and logs
                // out.
                FirebaseFunctions.getInstance().getHttpsCallable("deleteMe")
                    .call().addOnCompleteListener { nxt() }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_acc_del)
        // Hiding the button keeps a second tap from starting another run that would also increment
        // currentStep.
        actionButton.setOnClickListener {
            actionButton.visibility = View.GONE
            advanceDeletion()
        }

        for (title in stepLabels) {

            // When given a root, inflate attaches the row to stepsContainer, so the new row is
            // read back as the container's last child.
            layoutInflater.inflate(R.layout.step_marker, stepsContainer)

            val item = stepsContainer.getChildAt(stepsContainer.childCount - 1) as ViewGroup
            stepViews.add(item)

            // Takes the first TextView whose text is not a bullet, which leaves the dot marker
            // untouched. first throws if a row has no such TextView.
            val textView = item.children.first { it is TextView && it.text != "\u2022" } as TextView
            textView.text = getString(title)
            setStepState(item, ProgressState.NONE)
        }
    }

}
