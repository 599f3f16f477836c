/*
 * Signs the user in to Firebase, either anonymously or through a Google account, and then routes
 * them to FamilyActivity. Both paths end in onComplete, since the activity is the Firebase auth
 * listener. onComplete stores the uid and display name on the shared user object, then either
 * opens FamilyActivity at once for a new account or first reads the user's record under /users
 * through FamilyLookupListener. That listener copies any stored Member into the user before
 * navigating and finishing. Separately, onCreate starts a background restore of purchases when
 * UserData marks one as pending.
 */
package com.norleren.gl.view.acivity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import app.geoloc.R
import app.billing3.PurchasesManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.norleren.gl.Containers.Member
import com.norleren.gl.KGL
import com.norleren.gl.backend.user.UserData
import com.wang.avi.AVLoadingIndicatorView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import app.support.analyticsHelper
import app.support.getKglFromActivity
import app.family.sync.DatabaseSelector

class AuthActivity : AppCompatActivity(), OnCompleteListener<AuthResult> {
    private val indicator by lazy { findViewById<AVLoadingIndicatorView>(R.id.avi) }

    private fun getAuth(): FirebaseAuth {
        return FirebaseAuth.getInstance()
    }

    private fun restoreGooglePlay() {
        // Runs on the IO dispatcher, so the restore call and the writes to KGL and the user object
        // happen off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val args = if (!UserData.restorePending) {
                null
            } else {
                // The flag is cleared before restore is called, so a restore is tried at most once
                // per pending flag, even if it returns null.
                UserData.restorePending = false
                PurchasesManager.restore()
            }
            // A null result means nothing is restored: the first pair item is the family key and
            // the second is the expiry.
            args ?: return@launch
            KGL.expiry = args.second
            this@AuthActivity.getKglFromActivity().user.famKey = args.first
        }
    }

    /**
     * Reads /users/<id> using the id that onComplete stored on the user object just before calling
     * this, so that assignment must come first.
     */
    private fun handleUserSignedIn(user: FirebaseUser) {
        val ref =
            DatabaseSelector.getReference2().child("/users/${this.getKglFromActivity().user.id}")
        // Keeps this path synced while the single read runs; FamilyLookupListener turns the sync
        // off again once it has an answer.
        ref.keepSynced(true)
        ref.addListenerForSingleValueEvent(FamilyLookupListener(ref, this))
    }

    fun anonAuth(v: View) {
        getAuth().signInAnonymously()
            .addOnCompleteListener(this@AuthActivity, this@AuthActivity)
        indicator.visibility = View.VISIBLE
        indicator.show()
    }

    fun googleAuth(v: View) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build()
        val client = GoogleSignIn.getClient(this, gso)
        val signInIntent = client.signInIntent
        // The request code 509 must match the check in onActivityResult.
        startActivityForResult(signInIntent, 509)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 509) {
            val task: Task<GoogleSignInAccount> =
                GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account: GoogleSignInAccount? =
                    task.getResult(ApiException::class.java)
                // A missing account or ID token ends the flow quietly, without a toast or the
                // loading indicator.
                account ?: return
                val idToken = account.idToken
                idToken ?: return
                // The Google ID token becomes a Firebase credential, and the sign-in result goes
                // to the same onComplete as anonymous sign-in.
                val credential = GoogleAuthProvider.getCredential(idToken, null)
                getAuth().signInWithCredential(credential)
                    .addOnCompleteListener(this)
                indicator.visibility = View.VISIBLE
                indicator.show()
            } catch (e: ApiException) {
                Log.w("AuthActivity", "Google sign in failed", e)
            }
        }
    }

    override fun onComplete(task: Task<AuthResult>) {
        // On failure the indicator is hidden, and a toast appears only if the exception has a
        // localized message.
        if (!task.isSuccessful) {
            indicator.hide()
            indicator.visibility = View.GONE
            task.exception?.let { Log.wtf("WTF", it) }
            val message = task.exception?.localizedMessage
            message ?: return

            Toast.makeText(this@AuthActivity, message, Toast.LENGTH_SHORT).show()
        } else {
            val result = task.result ?: return
            val user = result.user ?: return
            this@AuthActivity.getKglFromActivity().user.id = user.uid
            // Falls back to "NoName" when the account has no display name, as anonymous accounts
            // may have.
            this@AuthActivity.getKglFromActivity().user.name = user.displayName ?: "NoName"
            this@AuthActivity.getKglFromActivity().familyStatus = -1
            val userInfo = result.additionalUserInfo
            // When isNewUser is true the database lookup is skipped and FamilyActivity opens directly.
            if (userInfo != null && userInfo.isNewUser) {
                startActivity(Intent(this@AuthActivity, FamilyActivity::class.java))
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim)
                finish()
                return
            }
            handleUserSignedIn(user)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth_2)
        findViewById<LinearLayout>(R.id.google_button).setOnClickListener(::googleAuth)
        findViewById<AppCompatButton>(
            R.id.anon_button
        ).setOnClickListener(::anonAuth)
        // Called on every creation, but it does work only when UserData.restorePending is set.
        restoreGooglePlay()
    }

    /**
     * Both outcomes open FamilyActivity; the listener then detaches itself and calls keepSynced(false).
     */
    class FamilyLookupListener(
        private val ref: Query,
        private val activity: AuthActivity
    ) : ValueEventListener {

        /**
         * A cancelled read is not shown to the user; it leads to the same screen as a successful
         * read, just without any stored member data.
         */
        override fun onCancelled(error: DatabaseError) {
            activity.startActivity(
                Intent(
                    activity,
                    FamilyActivity::class.java
                )
            )
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim)
            activity.finish()
            ref.removeEventListener(this)
            ref.keepSynced(false)
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            val member = snapshot.getValue(Member::class.java)
            // A missing or empty record gives null, and the user object keeps the values set in
            // onComplete.
            if (member != null) {
                activity.getKglFromActivity().user.update(member)
                activity.analyticsHelper().logEvent("old_family_from_db", null)
            }
            activity.startActivity(Intent(activity, FamilyActivity::class.java))
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim)
            activity.finish()
            ref.removeEventListener(this)
            ref.keepSynced(false)
        }

    }
}
