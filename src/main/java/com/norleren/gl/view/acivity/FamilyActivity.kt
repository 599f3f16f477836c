/*
 * Brings a signed-in user into a family group, either by joining with a key or by creating a new
 * family, and then sends them on to the next screen. A key can come from an invite dynamic link,
 * from the Firebase user's photo URL, or from a key already stored on the user. Each path ends in
 * a call to the callable function joinFamily and, on status 200, in navigateAfterJoin.
 * navigateAfterJoin picks the database index, writes the user remotely and locally, sets
 * familyStatus to 0, starts the next activity and finishes. Because onStart finishes the activity
 * whenever familyStatus is 0, coming back here after a successful join closes the screen at once.
 */
package com.norleren.gl.view.acivity

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.family.sync.DatabaseSelector
import app.family.sync.FamilySync
import app.geoloc.R
import app.network.NetworkHelper
import app.support.*
import app.family.JoinOrCreateFragment
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.backend.user.UserData
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout

class FamilyActivity : AppCompatActivity() {
    private lateinit var loadingIndicator: AVLoadingIndicatorView

    /**
     * Set only by createNewFamily, so that navigateAfterJoin sends a newly created family to
     * TryNowActivity instead of the permission or splash screen.
     */
    private var openTryNow: Boolean = false
    /**
     * True while a joinFamily call started by joinFamilyWithCode or createNewFamily is pending;
     * both the success and the failure listeners clear it.
     */
    private var joinInProgress = false

    private fun logFamilyKey(key: String) {
        FamilySync.checkOldFamily(key)
    }

    /**
     * When true, onBackPressed finishes the join through navigateAfterJoin instead of going back.
     */
    private var joinOnBack = false;

    private fun getUsersReference() = DatabaseSelector.getReference2()

    /**
     * Reads the pending dynamic link from the launch intent asynchronously. If the link's encoded
     * path contains "invite", the text after the last slash is taken as the family key: a path of
     * /invite/abc123 gives abc123, which is stored on the user and passed to joinFamily. A null
     * link or a path without "invite" does nothing, and lookup failures are only logged.
     */
    private fun handleInviteLink() {
        Log.d("new_premium_1", "handle link")
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener { link: PendingDynamicLinkData? ->
                link?.let { data ->
                    data.link?.let { uri ->
                        uri.encodedPath?.let { path ->
                            if (path.contains("invite")) {
                                val famId = path.substringAfterLast("/")
                                getKglFromActivity().user.famKey = famId
                                joinFamily(famId)
                                analyticsHelper().logEvent("family_creation_passed",
                                    toBundle("result" to "invite_link"))
                            }
                        }
                    }
                }
            }
            .addOnFailureListener { e -> e.logThrowable() }
    }

    private fun joinFamily(famId: String) {
        // Keys longer than 20 characters carry a database index in their last character. A
        // 21-character key ending in '3' selects index 3. Any other last character selects nothing,
        // and the server refuses the key.
        if (famId.length > 20) {
            val index = famId.last().toString().toIntOrNull() ?: -1
            DatabaseSelector.select(index)
        }

        // The indicator is shown on the UI thread before the network call. It is hidden again only
        // on a refusal or a failure, because success leaves the screen.
        runOnUiThread {
            loadingIndicator.setVisibility(View.VISIBLE)
            loadingIndicator.show()
        }
        FirebaseFunctions.getInstance().getHttpsCallable("joinFamily").call(mapOf("famkey" to famId)).addOnSuccessListener { result ->
            Log.wtf("joinFamily result", (result.data as? Map<*, *>)?.get("status").toString())
            // Only status 200 counts as joined. Status 402 and every other status leave the user
            // here with a toast.
            when (val status = (result.data as HashMap<*, *>)["status"]) {
                200 -> navigateAfterJoin()
                else -> {
                    Toast.makeText(
                        this, when (status) {
                            402 ->
                                "Code expired or family is full"
                            else -> "Unknown error"
                        }, Toast.LENGTH_SHORT
                    ).show()
                    loadingIndicator.visibility = View.GONE
                    loadingIndicator.hide()
                }
            }
        }.addOnFailureListener { e ->
            // A failed call (no network, a server error) ends the wait as a refusal does.
            Toast.makeText(this, "Unknown error", Toast.LENGTH_SHORT).show()
            loadingIndicator.visibility = View.GONE
            loadingIndicator.hide()
            e.logThrowable()
        }
    }


    /**
     * Requires user.famKey to be set, because the !! throws otherwise. Callers set it first:
     * handleInviteLink and onCreate do so before joinFamily, and the other two callers take it
     * from the server's famkey.
     */
    private fun navigateAfterJoin() {

        val famKey = getKglFromActivity().user.famKey!!
        // Picks the database the same way joinFamily does: a 21-character key ending in '2'
        // selects index 2, and a key of 20 characters or fewer selects index 0.
        if (famKey.length > 20) {
            val index = famKey.last().toString().toInt()
            DatabaseSelector.select(index)
        } else {
            DatabaseSelector.select(0)
        }


        getKglFromActivity().family = DataStore.getNewFamily(famKey, this)

        logFamilyKey(famKey)
        // The user object is written under /users/<userId> in the selected database, then saved
        // through UserData and the app container.
        getUsersReference().child("/users/${getKglFromActivity().userId}")
            .setValue(getKglFromActivity().user)

        UserData.save(getKglFromActivity().user)

        getKglFromActivity().save()
        analyticsHelper().logEvent("join_group")
        // familyStatus 0 marks the join as done; onStart reads it to close this activity if it is
        // shown again.
        getKglFromActivity().familyStatus = 0
        if (openTryNow){
            startActivity(Intent(this, TryNowActivity::class.java))
        }else{
            // Without fine location permission the user goes to LocationPermissionActivity first.
            // With it, SplashScreen starts in a new task that clears the back stack.
            if (this.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
                val intent = Intent(this, SplashScreen::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                startActivity(Intent(this, LocationPermissionActivity::class.java))
            }
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim)
        finish()
    }

    /**
     * The first fragment is added with no back-stack entry; later ones replace it with slide
     * animations and are pushed onto the stack, which is what onBackPressed counts. A commit made
     * after the state is saved throws IllegalStateException, which is caught and logged so the
     * activity keeps running.
     */
    private fun showEnterCodeFragment() {
        val fragment = JoinOrCreateFragment()
        try {
            supportFragmentManager.beginTransaction().run {
                if (supportFragmentManager.backStackEntryCount == 0) {
                    add(R.id.root, fragment, "enterCode")
                } else {
                    setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left)
                    replace(R.id.root, fragment, "enterCode")
                    addToBackStack(null)
                }
                commit()
            }
        } catch (ex: IllegalStateException) {
            Log.wtf("WTF", ex)
        }
    }

    private fun setFamilyFlag(created: Boolean) {
        UserData.oldFamily = created
    }

    /**
     * Sends an entered code to joinFamily. On 200 the server's famkey, not the typed code, becomes
     * the user's key, and isNewFamily is stored as true before navigating.
     */
    private fun joinFamilyWithCode(code: String) {
        joinInProgress = true
        FirebaseFunctions.getInstance().getHttpsCallable("joinFamily").call(mapOf("famkey" to code)).addOnSuccessListener { result ->
            joinInProgress = false
            val data = result.data as Map<*, *>
            when (val status = data["status"] as Int) {
                200 -> {
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .putAny("isNewFamily" to true)
                    getKglFromActivity().user.famKey = data["famkey"] as String
                    logFamilyKey(data["famkey"] as String)
                    navigateAfterJoin()
                }
                else -> {
                    Toast.makeText(
                        this, when (status) {
                            402 ->
                                "Code expired or group is full"
                            else -> "Unknown error"
                        }, Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }.addOnFailureListener { e ->
            joinInProgress = false
            logWarning(e)
        }
    }

    /**
     * Creates a family through the same callable, passing the default database index instead of a
     * key.
     */
    fun createNewFamily(btn: CircularProgressButton) {
        if (!NetworkHelper.isConnected(this)){
            Toast.makeText(this,"No internet connection!", Toast.LENGTH_SHORT).show()
            return
        }
        // Stores false in UserData.oldFamily for a family created here.
        setFamilyFlag(false)

        DatabaseSelector.select()

        analyticsHelper().logEvent("new_family")

        analyticsHelper().logEvent("family_creation_passed",
            toBundle("result" to "new_family"))


        // If the user has no id, it is taken from the Firebase session. With no signed-in user the
        // activity closes without calling the server.
        if (getKglFromActivity().user.id == null) {
            val id = FirebaseAuth.getInstance().currentUser?.uid
            if (id == null) { // Not logged in
                finish()
                return
            } else {
                getKglFromActivity().user.id = id
            }
        }

        btn.startAnimation()

        joinInProgress = true
        FirebaseFunctions.getInstance().getHttpsCallable("joinFamily").call(mapOf("index" to DatabaseSelector.getDefaultIndex())).addOnSuccessListener { result ->
            joinInProgress = false
            btn.revertAnimation()
            Log.wtf("joinFamily result", (result.data as? Map<*, *>)?.get("status").toString())
            val data = result.data as Map<*, *>
            when (val status = data["status"] as Int) {
                200 -> {
                    PreferenceManager.getDefaultSharedPreferences(this)
                        .putAny("isNewFamily" to true)
                    getKglFromActivity().user.famKey = data["famkey"] as String
                    // openTryNow makes navigateAfterJoin open TryNowActivity for the new family.
                    openTryNow = true
                    navigateAfterJoin()
                }
                else -> {
                    Toast.makeText(
                        this, when (status) {
                            402 -> "Code expired or group is full"
                            else -> "Unknown error"
                        }, Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }.addOnFailureListener { e ->
            joinInProgress = false
            btn.revertAnimation()
            logWarning(e)
        }
    }

    /**
     * super.onCreate gets null, so no fragment or view state is restored; together with the empty
     * onSaveInstanceState overrides, the screen is always rebuilt from scratch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)

        analyticsHelper().logEvent("family_creation_seen")

        // The FrameLayout gets the id R.id.root so fragments can be placed into it. The 32dp
        // indicator sits centred above them and starts hidden.
        frameLayout {
            fitsSystemWindows = true
            id = R.id.root
            loadingIndicator = ankoView({ AVLoadingIndicatorView(it) }, theme = 0) {
                visibility = View.GONE

                setIndicator("BallTrianglePathIndicator")
            }.lparams(dip(32), dip(32)) {
                gravity = Gravity.CENTER
            }
        }

        val user = FirebaseAuth.getInstance().currentUser
        val authority = user?.photoUrl?.authority

        // A user whose photo URL has the authority family.example carries a family key as the last
        // path segment, so a path ending in /abc gives abc.
        if (user != null && authority == "family.example") {
            getKglFromActivity().user.famKey = user.photoUrl!!.pathSegments.last()

            analyticsHelper().logEvent("family_creation_passed",
                toBundle("result" to "restored"))
        }

        // The invite lookup runs asynchronously, so the branch below sees only a key restored from
        // the photo URL or one already on the user.
        handleInviteLink()

        // This runs only on an empty back stack. With no key the code-entry fragment is shown;
        // otherwise the key is joined at once.
        if (supportFragmentManager.backStackEntryCount == 0) {
            if (getKglFromActivity().user.famKey == null) {
                showEnterCodeFragment()
            } else {
                joinFamily(getKglFromActivity().user.famKey!!)
            }
        }
    }

    /**
     * Closes the activity when familyStatus is 0, which navigateAfterJoin sets.
     */
    override fun onStart() {
        super.onStart()
        if (getKglFromActivity().familyStatus == 0){
            finish()
        }
        getKglFromActivity().user.famKey
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Instance state is intentionally not saved.
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        // Instance state is intentionally not saved.
    }

    public fun openJoinActivity(btn: Button) {
        startActivity(Intent(this, JoinActivity::class.java))
    }

    /**
     * With fewer than two back-stack entries the default back action runs; deeper stacks pop one
     * fragment.
     */
    override fun onBackPressed() {
        when {
            joinOnBack -> {
                navigateAfterJoin()
            }
            supportFragmentManager.backStackEntryCount < 2 -> super.onBackPressed()
            else -> supportFragmentManager.popBackStack()
        }
    }
}
