/*
 * Lets a signed-in user get into a family group in one of three ways: with a key taken from their
 * profile photo URL or an invite dynamic link, with a code entered in EnterCodeFragment, or by
 * asking the server to create a new family. Each join or create request here goes to the
 * "joinFamily" cloud function. A 200 status leads into completeFamilyJoin, which selects a
 * database from the key, builds and stores the member record, key and session, then starts the
 * next screen. completeFamilyJoin reads the key from session().roomMember.famKey, so the key must
 * be in the session before it runs. Saved instance state is neither written nor restored.
 */
package com.norleren.gl.view.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.Containers.FamilyContainerFactory
import com.norleren.gl.R
import com.norleren.gl.backend.user.UserData
import com.wang.avi.AVLoadingIndicatorView
import connectivity.isConnected
import fragments.EnterCodeFragment
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.toast
import storage.DatabaseHolder
import storage.FamilyKeyStore
import utils.analytics
import utils.bundleOf
import utils.hasPermission
import utils.logError
import utils.putPrefs
import utils.record
import utils.session

class FamilyActivity : AppCompatActivity() {
    private var joining: Boolean = false
    /**
     * Set only after the server creates a family, so completeFamilyJoin opens TryNowActivity
     * instead of the location or splash screen.
     */
    private var createdNewFamily: Boolean = false
    /**
     * When true, pressing back completes the join instead of navigating.
     */
    private var readyToFinish: Boolean = false
    /**
     * Created in onCreate's layout, so it exists before any join request shows or hides it.
     */
    private lateinit var loadingIndicator: AVLoadingIndicatorView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState means no fragment or view state from a
        // previous instance is restored, so the back stack starts empty on each creation.
        super.onCreate(null)

        analytics().logEvent("family_creation_seen")

        // This frame layout is the R.id.fragContainer that showJoinFamilyFragment fills, with a
        // hidden 32dp spinner centred in it.
        frameLayout {
            fitsSystemWindows = true
            id = R.id.fragContainer
            loadingIndicator = ankoView({ AVLoadingIndicatorView(it) }, theme = 0) {
                visibility = View.GONE
                setIndicator("BallTrianglePathIndicator")
            }.lparams(dip(32), dip(32)) {
                gravity = Gravity.CENTER
            }
        }

        // Restore the family key carried in the user's photo URL
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser != null) {
            val uri =currentUser.photoUrl
            // A null photo URL gives a null authority and fails the check; on a match the last
            // path segment becomes the key, so a path ending in "/k/AB12" gives "AB12".
            if(uri?.authority == "kid.gl"){
                session().roomMember.famKey = currentUser.photoUrl!!.pathSegments.last()
                analytics().logEventWithParams("family_creation_passed",bundleOf(Pair("result","restored")))
            }
        }

        //Handle invitation link
        handleDynamicLink()

        // With nothing on the back stack, a missing key shows the code entry screen, and a key
        // that is already known is sent to the server straight away.
        if(supportFragmentManager.backStackEntryCount == 0) {
            if (session().roomMember.famKey == null) {
                showJoinFamilyFragment()
            } else {
                joinFamilyByKey(session().roomMember.famKey!!)
            }
        }
        else if(session().roomMember.famKey != null){
            rejoinFamily(session().roomMember.famKey!!)
        }

        // Apply the stored user settings
        UserData.applyUser(UserData.load(this))

    }

    override fun onStart() {
        super.onStart()
        // completeFamilyJoin sets accountState to 0, so after a finished join this screen closes
        // itself as soon as it starts again.
        if (session().accountState == 0) {
            finish()
        }
        session().roomMember.famKey
    }

    private fun joinFamilyByKey(famKey: String) {

        // Keys longer than 20 characters end in a database index: a 21-character key ending in '3'
        // selects database 3. Any other last character selects none, and the server refuses the key.
        if(famKey.length > 20){
            // Keys of 20 characters or fewer leave the database selection untouched here;
            // completeFamilyJoin later picks database 0 for them.
            DatabaseHolder.selectDatabase(famKey.last().toString().toIntOrNull() ?: -1)
        }


        // Posted through runOnUiThread so the spinner change works whichever thread calls this
        // method.
        runOnUiThread {
            loadingIndicator.visibility = View.VISIBLE
            loadingIndicator.show()
        }
        FirebaseFunctions.getInstance().getHttpsCallable("joinFamily")
                .call(mapOf("famkey" to famKey)).addOnSuccessListener { result ->
                    Log.wtf("joinFamily result", result.data.toString())
                    val resultMap = result.data as HashMap<*, *>
                    // On 200 the spinner stays visible because completeFamilyJoin finishes the
                    // activity; 402 and every other status get a toast and hide the spinner.
                    if (resultMap["status"] == 200) {
                        completeFamilyJoin()
                    } else {
                        val errorMessage = if (resultMap["status"] == 402) {
                            "Code expired or family is full"
                        } else {
                            "Unknown error"
                        }
                        toast(errorMessage)
                        loadingIndicator.apply {
                            visibility = View.GONE
                            hide()
                        }
                    }
                }.addOnFailureListener {
                    // Transport or function errors are reported the same way as an unknown status.
                    toast("Unknown error")
                    loadingIndicator.apply {
                        visibility = View.GONE
                        hide()
                    }
                }
    }

    private fun completeFamilyJoin() {
        // The key comes from the session, not from a parameter, so callers must store it there
        // first.
        var famKey = session().roomMember.famKey!!
        // A 20-character key uses database 0, while a 24-character key ending in '5' uses database
        // 5.
        if(famKey.length > 20){
            DatabaseHolder.selectDatabase(famKey.last().toString().toInt())
        }else{
            DatabaseHolder.selectDatabase(0)
        }
        val newMember = FamilyContainerFactory.getNewFamily(famKey,this)
        session().roomMember = newMember
        storeFamilyKey(famKey)
        // The database is selected above before rootRef is read here, and the factory-built member
        // is written at /users/<userId>.
        getFamilyDatabaseRef().child("/users/${session().userId}").setValue(session().roomMember)
        UserData.save(session().roomMember)
        session().save()

        analytics().logEvent("join_group")
        // With accountState at 0, onStart closes this activity if it is started again.
        session().accountState = 0

        //Choose the screen to be shown next
        val intent: Intent = if(createdNewFamily){
            Intent(this, TryNowActivity::class.java)
        }else{
            // Joining an existing family goes to the location permission screen first while fine
            // location is not granted.
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                Intent(this, LocationPermissionActivity::class.java)
            }else {
                // NEW_TASK with CLEAR_TASK empties the current task, so back from the splash
                // screen does not return to the join flow.
                Intent(this, SplashScreen::class.java)
                        .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
            }
        }
        startActivity(intent)
        overridePendingTransition(R.anim.no_transition, R.anim.fade_out)
        finish()
    }

    /**
     * Asks the server to create a family in the database chosen by the no-argument selectDatabase,
     * sending DatabaseHolder.index; a 200 reply carries the new key under "famkey".
     */
    fun createNewFamily(btn: CircularProgressButton) {
        if (!isConnected()) {
            toast("No internet connection!")
            return
        }

        setFreeVersion(false)
        DatabaseHolder.selectDatabase()

        // These events are logged before the request, so they are counted even when creation later
        // fails.
        analytics().logEvent("new_family")
        analytics().logEventWithParams("family_creation_passed", bundleOf(Pair("result","new_family")))
        analytics().logEvent("CreateANewGroup_success")


        // The member needs an id before the request; without a signed-in Firebase user the
        // activity finishes and the button animation never starts.
        if(session().roomMember.id == null) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: run {
                finish()
                return
            }
            session().roomMember.id = uid
        }
        // Both listeners revert this animation, whether the call succeeds or fails.
        btn.startAnimation()
        joining = true
        FirebaseFunctions.getInstance().getHttpsCallable("joinFamily")
                .call(mapOf("index" to DatabaseHolder.index)).addOnSuccessListener { result ->
                    joining = false
                    btn.revertAnimation()
                    Log.wtf("joinFamily result", result.data.toString())
                    val resultMap = result.data as Map<*, *>
                    val status = resultMap["status"] as Int
                    if (status == 200) {
                        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                        prefs.putPrefs(Pair("isNewFamily",true))
                        // The key goes into the session before completeFamilyJoin reads it, and
                        // createdNewFamily routes the user to TryNowActivity.
                        session().roomMember.famKey = resultMap["famkey"] as String
                        createdNewFamily = true
                        completeFamilyJoin()
                    } else {
                        val errorMessage = if (status == 402) {
                            "Code expired or group is full"
                        } else {
                            "Unknown error"
                        }
                        toast(errorMessage)
                    }
                }.addOnFailureListener {
                    joining = false
                    btn.revertAnimation()
                    logError(it)
                }


    }

    /**
     * Opens JoinActivity on top of this activity without finishing it.
     */
    fun openJoinScreen(btn: Button) {
        startActivity(Intent(this, JoinActivity::class.java))
    }

    override fun onBackPressed() {
        if (readyToFinish) {
            completeFamilyJoin()
            return
        }
        // With one entry on the back stack, the default back behaviour runs; with two or more, the
        // top transaction is popped at once, showing the previous fragment.
        if(supportFragmentManager.backStackEntryCount < 2)
            super.onBackPressed()
        else
            supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Unlike joinFamilyByKey, this shows no spinner and adopts the key the server returns, storing
     * it before completeFamilyJoin stores it again.
     */
    private fun rejoinFamily(famKey: String) {
        joining = true
        FirebaseFunctions.getInstance().getHttpsCallable("joinFamily")
                .call(mapOf("famkey" to famKey)).addOnSuccessListener { result ->
                    joining = false
                    val data = result.data as Map<*, *>
                    if (data["status"] as Int == 200) {
                        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                        prefs.putPrefs(Pair("isNewFamily",true))
                        session().roomMember.famKey = data["famkey"] as String
                        storeFamilyKey(data["famkey"] as String)
                        completeFamilyJoin()
                    } else {
                        val errorMessage = if (data["status"] == 402) {
                            "Code expired or group is full"
                        } else {
                            "Unknown error"
                        }
                        toast(errorMessage)
                    }
                }.addOnFailureListener {
                    joining = false
                    logError(it)
                }

    }

    private fun showJoinFamilyFragment() {
        val fragment = EnterCodeFragment()
        try {
            val ft = supportFragmentManager.beginTransaction()

            // The first fragment is added without animation or a back stack entry, so back leaves
            // the activity; later ones slide in and can be popped.
            if (supportFragmentManager.backStackEntryCount == 0) {
                ft.add(R.id.fragContainer, fragment, "enterCode")
            } else {
                ft.setCustomAnimations(
                        R.animator.slide_in_from_right,
                        R.animator.slide_out_to_left,
                        R.animator.slide_in_from_left,
                        R.animator.slide_out_to_right)
                ft.replace(R.id.fragContainer, fragment, "enterCode")
                ft.addToBackStack(null)
            }
            ft.commit()
        }catch (e:IllegalStateException){
            Log.wtf("WTF",e)
        }

    }

    private fun storeFamilyKey(key: String) {
        FamilyKeyStore.save(key)
    }

    private fun getFamilyDatabaseRef() = DatabaseHolder.rootRef

    private fun setFreeVersion(value: Boolean) {
        UserData.setFree(value)
    }

    private fun handleDynamicLink() {
        Log.d("new_premium_1","handle link")

        val dynamicLink = FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
        dynamicLink.addOnSuccessListener {
            if(it != null) {
                it.link?.encodedPath?.let {uriString ->
                    if(uriString.contains("invite")){
                        val startIndex = uriString.lastIndexOf("/")+1
                        val inviteCode = uriString.substring(startIndex,uriString.length)
                        // Stored in the session first because completeFamilyJoin reads the key
                        // from there after a successful join.
                        session().roomMember.famKey = inviteCode
                        joinFamilyByKey(inviteCode)
                        analytics().logEventWithParams("family_creation_passed",bundleOf(Pair("result","invite_link")))
                        analytics().logEvent("JoinMyGroup_success")
                    }
                }

            }
        }.addOnFailureListener {
            record(it)
        }
    }

    /**
     * Left empty without calling super, so the bundles receive no activity, view or fragment
     * state.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    }

    /**
     * Also skips super, so onCreate never gets saved fragment or view state back from this
     * activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
    }


}
