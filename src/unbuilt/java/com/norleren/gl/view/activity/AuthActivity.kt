/*
 * Signs a user in with Firebase Auth, either anonymously or with a Google ID token credential, and
 * both paths report to this activity's onComplete. On success, onComplete stores the uid and
 * display name in the settings member and sets stage -1. A new user then goes straight to
 * FamilyActivity, while a returning user triggers a one-time read of /users/<id>.
 * FamilyRedirectListener copies that record into the settings member when it decodes, then opens
 * FamilyActivity, detaches itself and turns off keepSynced. buildSignInOptions supplies the
 * options for the Google request, including a hashed nonce.
 */
package com.norleren.gl.view.activity

import G.N_2
import G.k_2
import H.n_2
import M7.d0_2
import i2.a_2
import i2.b_2
import com.norleren.gl.Containers.RoomMember
import com.norleren.gl.R
import database.DatabaseHolder
import subscription.SubscriptionManager
import tracking.track
import util.AppHelper
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.wang.avi.AVLoadingIndicatorView
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AuthActivity : AppCompatActivity() , OnCompleteListener<AuthResult> {


    /**
     * The activity is both the lifecycle owner and the listener, so onComplete receives the
     * result. The indicator is shown only after the request is issued.
     */
    private fun startAnonymousSignIn() {
        getFirebaseAuth().signInAnonymously().addOnCompleteListener(this , this)
        progressIndicator.visibility = View.VISIBLE
        progressIndicator.show()
    }

    private fun startGoogleSignIn() {

        val signInClient = k_2.a.a(this@AuthActivity)
        val signInRequest = N_2.a_2().a(buildSignInOptions()).b() //step 1 construct  task with sign in options

        // The request runs in a coroutine, and any exception inside the try is caught below. A
        // failed or cancelled request therefore never shows the indicator and shows no message.
        CoroutineScope(d0_2.c()).launch {

            try {

                val result = signInClient.a(this@AuthActivity, signInRequest)


                /// when u use suspend fun it will behave in a way that if it came to an exception
                /// with in it will reflect it to your current scope
                /// so if running this in a coroutine scope u can surround this with try catch

                // if we get here that is mean the connection to get token was successful

                //here we get a google id which holds a jwt
                val idToken = result.a().a()
                //use jwt token to extract an id from that token which is suitable for us
                val id = b_2.k.a(idToken).b()
                //finally we create a credential based on the id we will use later
                val credential = GoogleAuthProvider.getCredential(id , null)

                //step 2 authenticate with firebase
                getFirebaseAuth()
                    .signInWithCredential(credential)
                    .addOnCompleteListener(this@AuthActivity)

                progressIndicator.visibility = View.VISIBLE
                progressIndicator.show()
            } catch (e: n_2) {
                //in this catch block handel exceptions
                // only with known
                e.printStackTrace()
            } catch (e: Exception) {
                //in this catch block handel all other exceptions
                Log.d("AuthActivity" , "doGoogleSignIn: " + e)
            }


        }
    }

    private fun getFirebaseAuth(): FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Reads the id from settings rather than user.uid; onComplete sets the two equal just before
     * calling this.
     */
    private fun loadUserData(user: FirebaseUser) {
        val ref = DatabaseHolder
            .rootRef()
            .child("/users/${AppHelper.settings(this).member().id}")


        // Keeps this path cached locally until the listener turns it off after the read.
        ref.keepSynced(true)

        ref.addListenerForSingleValueEvent(FamilyRedirectListener(ref, this))
    }

    override fun onComplete(task: Task<AuthResult>) {

        // A failed task hides the indicator. The toast appears only when the exception carries a
        // localized message.
        if (!task.isSuccessful) {
            progressIndicator.hide()
            progressIndicator.visibility = View.GONE
            task.exception?.let {
                Log.wtf("WTF" , it)
                val text = it.localizedMessage ?: return
                Toast.makeText(this , text , Toast.LENGTH_SHORT).show()
            }
            return
        }

        // A success without a result or user returns silently and leaves the indicator running.
        val result = task.result ?: return
        val user = result.user ?: return

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        AppHelper.put(prefs, "isAfter731" to true)

        AppHelper.settings(this).member()
            .setId(user.uid)
        AppHelper.settings(this).member()
            .setName(user.displayName ?: "NoName")

        AppHelper.settings(this).setStage(-1)

        //Analytics
        AppHelper.analytics(this).track("SignIn_success")

        // Only a definite true counts as new; a null additionalUserInfo falls through to the
        // database lookup.
        if (result.additionalUserInfo?.isNewUser == true) {
            startActivity(Intent(this, FamilyActivity::class.java))
            this.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_out_to_left)
            finish()
            return
        }

        loadUserData(user)
    }

    /**
     * Resolved lazily on the first sign-in attempt, after setContentView has run.
     */
    private val progressIndicator by lazy { findViewById<AVLoadingIndicatorView>(R.id.avi) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setup_auth)

        findViewById<LinearLayout>(R.id.sign_in_google)
            .setOnClickListener { startGoogleSignIn() }

        findViewById<AppCompatButton>(R.id.sign_in_anonymously)
            .setOnClickListener { startAnonymousSignIn() }


        SubscriptionManager.initialize(this)

    }

    companion object {

        @JvmStatic
        private fun buildSignInOptions(): a_2 {

            var uniqueRawnonce = UUID.randomUUID().toString()
            val bytes = uniqueRawnonce.toByteArray()
            val md: MessageDigest = MessageDigest.getInstance("SHA-256")
            val digest: ByteArray  = md.digest(bytes)
            var uniqueHashedNonce = ""
            for (b in digest) {
                uniqueHashedNonce += String.format("%02x", b)
            }

            return a_2.a_3()
                .c(false)
                .e("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .b(true)
                .d(uniqueHashedNonce)
                .a()
        }
    }


    /**
     * Handles a single-value read of the user path. Both outcomes end on FamilyActivity, so a
     * cancelled read still moves the user on.
     */
    class FamilyRedirectListener(private val query: Query, private val activity: AuthActivity) : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            activity.run {
                startActivity(Intent(activity, FamilyActivity::class.java))
                overridePendingTransition(R.anim.slide_to_left, R.anim.slide_out_to_left)
                finish()
                // Inside activity.run, this means the activity, so the label is needed to remove
                // the listener itself.
                query.removeEventListener(this@FamilyRedirectListener)
                query.keepSynced(false)
            }
        }


        override fun onDataChange(snapshot: DataSnapshot) {

            // getValue returns null when the path holds no data, and then the member stays as
            // onComplete set it.
            val loadedMember = snapshot.getValue(RoomMember::class.java)

            loadedMember?.let {
                AppHelper.settings(activity).member()
                    .update(loadedMember)
                AppHelper.analytics(activity).logEvent("old_family_from_db" , null)
            }
            activity.run {
                startActivity(Intent(this, FamilyActivity::class.java))
                overridePendingTransition(R.anim.slide_to_left, R.anim.slide_out_to_left)
                finish()

                query.removeEventListener(this@FamilyRedirectListener)
                query.keepSynced(false)
            }
        }

    }
}
