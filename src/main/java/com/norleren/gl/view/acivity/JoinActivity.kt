/*
 * Lets a user join a family group by code, with the bottom navigation swapping among three
 * fragments in one container. joinByCode picks a database from the code's length, calls the
 * "joinByCode" Firebase callable, and reads a numeric status from the returned map. On status 200
 * it stores the returned family key on the user and calls completeJoin. completeJoin picks the
 * database again, this time from the key, then builds the family, saves the user remotely and
 * locally, and routes to the location-permission screen or a fresh splash task. The joining flag
 * blocks overlapping calls until a listener clears it.
 */
package com.norleren.gl.view.acivity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.family.CodeConfirmationFragment
import app.family.QrScanFragment
import app.family.WifiConnectionFragment
import app.family.sync.DatabaseSelector
import app.family.sync.FamilySync
import app.geoloc.R
import app.support.getKglFromActivity
import app.support.hasPermission
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.Containers.DataStore
import com.norleren.gl.backend.user.UserData
import feedback.showErrorResHelperUtils
import feedback.showErrorTextHelperUtils
import java.util.HashMap

class JoinActivity : AppCompatActivity() {

    /**
     * True from the start of a callable request until its success or failure listener runs; while
     * it is set, further joinByCode calls return at once.
     */
    private var joining = false
    /**
     * Compared by reference in switchFragment to skip replacing a fragment with itself.
     */
    private lateinit var currentFragment: Fragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join)
        currentFragment = CodeConfirmationFragment()
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, currentFragment)
            .commit()
        // Each selection builds a new fragment instance, so it never equals currentFragment, and
        // tapping the current tab again still replaces it with a fresh one.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.nav_home -> switchFragment(CodeConfirmationFragment())
                R.id.nav_profile -> switchFragment(WifiConnectionFragment())
                R.id.nav_settings -> switchFragment(QrScanFragment())
                else -> return@setOnNavigationItemSelectedListener true
            }
            return@setOnNavigationItemSelectedListener true
        }
        findViewById<Toolbar>(R.id.join_toolbar).apply {
            setSupportActionBar(this)
            if(supportActionBar != null)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Both branches yield Unit so the expression body matches the listener's use.
     */
    private fun switchFragment(fragment: Fragment) = if(fragment != currentFragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
        currentFragment = fragment
        Unit
    } else Unit

    private fun saveFamKey(famKey: String) = FamilySync.checkOldFamily(famKey)

    private fun getDatabaseRef() = DatabaseSelector.getReference2()

    fun joinByCode(code: String, progressBar: ProgressBar) {
        if(joining) return
        // Codes shorter than 5 characters are rejected locally, without a network call.
        if(code.length<5) return showErrorTextHelperUtils(this, this.getString(R.string.wrong_code))
        when(code.length) {
            // A 7-character code starts with the database index
            7 -> {
                // For a 7-character code such as "3ABCDEF" the first character gives index 3; a
                // non-digit gives -1, and if select returns false the error is shown before
                // joining is set.
                val dbIndex = code.substring(0, 1).toIntOrNull() ?: -1
                if (!DatabaseSelector.select(dbIndex)) return showErrorTextHelperUtils(this, this.getString(R.string.wrong_code))
            }
            else -> DatabaseSelector.select(0)
        }
        joining = true
        progressBar.visibility = ProgressBar.VISIBLE

        Log.wtf("Current db index", DatabaseSelector.selectedIndex.toString())
        FirebaseFunctions.getInstance()
            .getHttpsCallable("joinByCode")
            .call(mapOf("code" to code))
            .addOnSuccessListener {
                Log.wtf("FamAct", "${it.data}")
                // Only the listed statuses show a message, with 400 and 404 both treated as a
                // wrong code; any other value shows nothing, but the progress bar and the flag are
                // still reset below.
                when((it.data as HashMap<*,*>)["status"]) {
                    200 -> {
                        val famKey = (it.data as HashMap<*,*>)["famkey"] as String
                        // completeJoin reads the key back from the user object, so it has to be
                        // stored here first.
                        this@JoinActivity.getKglFromActivity().user.famKey = famKey
                        completeJoin(this@JoinActivity)
                    }
                    404 -> {
                        showErrorResHelperUtils(this, R.string.wrong_code)
                    }
                    400 -> {
                        showErrorResHelperUtils(this, R.string.wrong_code)
                    }
                    401 -> {
                        showErrorTextHelperUtils(this, "Unauthorized")
                    }
                    402 -> {
                        showErrorTextHelperUtils(this, "Group is full")
                    }
                }
                // This also runs after completeJoin has already finished the activity on status
                // 200.
                progressBar.visibility = ProgressBar.GONE
                joining = false
            }
            .addOnFailureListener {
                joining = false
                progressBar.visibility = ProgressBar.GONE
                Log.wtf("WTF", it)
                showErrorTextHelperUtils(this, "Error: ${it.message}")
            }
    }

    private fun completeJoin(activity: Activity) {
        // The key can only be non-null here because the 200 branch stored it just before the call.
        val famKey = activity.getKglFromActivity().user.famKey!!
        // Long family keys carry the database index as their last digit
        if (famKey.length > 20) {
            val dbIndex = famKey.last().toString().toInt()
            DatabaseSelector.select(dbIndex)
        }
        else DatabaseSelector.select(0)
        // The database is selected above before these steps run, and they include the
        // getDatabaseRef() write.
        activity.getKglFromActivity().family = DataStore.getNewFamily(famKey, this)
        saveFamKey(famKey)
        // Writes the whole user object under /users/<userId>, then saves the same user through
        // UserData and the holder's own save.
        getDatabaseRef().child("/users/${activity.getKglFromActivity().userId}").setValue(activity.getKglFromActivity().user)
        UserData.save(activity.getKglFromActivity().user)
        activity.getKglFromActivity().save()
        activity.getKglFromActivity().familyStatus = 0

        // Without fine location the permission screen comes next, and it later opens SplashScreen
        // itself; otherwise SplashScreen starts directly in a cleared task.
        if(!activity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            activity.startActivity(Intent(activity, LocationPermissionActivity::class.java))
        } else {
            val intent = Intent(activity, SplashScreen::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
        // Runs in both branches, so this screen never stays in the back stack.
        activity.finish()
    }
}
