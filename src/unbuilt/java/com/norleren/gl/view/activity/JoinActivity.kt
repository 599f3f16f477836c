/*
 * Lets a user join a family with a code. joinFamily picks a database instance from the code's
 * length and first digit, then calls the joinByCode cloud function; on status 200 it stores the
 * returned family key and hands off to completeJoin. completeJoin re-selects the instance from the
 * key, installs a new family container, writes the user record, resets the launch state and moves
 * to the permission or splash screen. The joining flag blocks overlapping requests and is cleared
 * in both the success and failure listeners. A bottom navigation bar swaps dashboard,
 * notifications and home fragments through switchFragment.
 */
package com.norleren.gl.view.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.Containers.FamilyContainerFactory
import com.norleren.gl.R
import com.norleren.gl.backend.user.UserData
import utils.AppHelper
import fragments.DashboardFragment
import fragments.NotificationsFragment
import fragments.HomeFragment
import database.DatabaseHolder
import database.FamilyKeyStore
import ui.ToastHelper

class JoinActivity : AppCompatActivity(){
    private var joining = false
    private lateinit var currentFragment: Fragment
    private fun saveFamKey(key:String){
        FamilyKeyStore.setFamKey(key)
    }

    private val databaseRef: DatabaseReference get() = DatabaseHolder.getReference()

    /**
     * Requires currentUser().famKey to be set; joinFamily assigns it just before calling.
     */
    private fun completeJoin(act: Activity){
        val key = AppHelper.kgl(act).currentUser().famKey!!
        // long family keys carry the database index in their last character
        if(key.length > 20)
            // For example, a 21-character key ending in '2' selects instance 2; a non-digit last
            // character makes toInt throw.
            DatabaseHolder.selectInstance(key.last().toString().toInt())
        else
            DatabaseHolder.selectInstance(0)
        AppHelper.kgl(act).setFamily(FamilyContainerFactory.getNewFamily(key, this))
        // The key is stored locally, and then the current user, now carrying famKey, is written
        // under /users/<userId>.
        saveFamKey(key)
        databaseRef.child("/users/${AppHelper.kgl(act).userId()}")
            .setValue(AppHelper.kgl(act).currentUser())
        UserData.setUser(AppHelper.kgl(act).currentUser())
        AppHelper.kgl(act).refresh()
        AppHelper.kgl(act).setLaunchState(0)
        // Without fine location permission the permission screen comes next; otherwise the splash
        // screen starts in a fresh task, clearing this activity's stack.
        val nextScreen = if(!AppHelper.hasPermission(act, Manifest.permission.ACCESS_FINE_LOCATION))
            Intent(act, LocationPermissionActivity::class.java)
        else
            Intent(act, SplashScreen::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        act.startActivity(nextScreen)
        act.finish()
    }

    private fun switchFragment(fragment: Fragment){
        // Replacing with the same instance is skipped, but onNavigationItemSelected always builds
        // a new fragment, so a reselected tab still triggers a replace.
        if(fragment != currentFragment) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.content_layout, fragment).commit()
            currentFragment = fragment
        }
    }

    private fun onNavigationItemSelected(menuItem: MenuItem):Boolean{
        // Unknown item ids keep the current fragment but still report the selection as handled.
        val fragment =  when (menuItem.itemId) {
            R.id.nav_dashboard -> DashboardFragment()
            R.id.nav_notifications -> NotificationsFragment()
            R.id.nav_home -> HomeFragment()
            else -> return true
        }
        switchFragment(fragment)
        return true
    }
    fun joinFamily(code: String, view: ProgressBar){
        // Ignores calls while a request is in flight; codes shorter than 5 characters are refused
        // before any instance is chosen.
        if(joining) return
        if(code.length < 5){
            ToastHelper.show(this, getString(R.string.invalid_join_code_message))
            return
        } else {
            // seven-digit codes start with the database index
            if(code.length == 7){
                // For example, "3123456" selects instance 3; a non-digit first character selects
                // none and is refused. Lengths 5, 6 and 8 or more use instance 0.
                val instance = code.substring(0,1).toIntOrNull() ?: -1
                if(!DatabaseHolder.selectInstance(instance)) {
                    ToastHelper.show(this, getString(R.string.invalid_join_code_message))
                    return
                }
            } else {
                DatabaseHolder.selectInstance(0)
            }
        }
        // Set only after validation, so rejected codes never block later attempts.
        joining = true
        view.visibility = View.VISIBLE
        Log.wtf("Current db index", DatabaseHolder.currentIndex().toString())
        FirebaseFunctions.getInstance()
            .getHttpsCallable("joinByCode")
            .call(mapOf("code" to code))
            .addOnSuccessListener {
                Log.wtf("FamAct", it.data.toString())
                @Suppress("UNCHECKED_CAST")
                val res = it.data as HashMap<String, Any?>
                // A status not listed below shows no message; the spinner is hidden and joining is
                // cleared either way.
                val status = res["status"]
                when (status) {
                    200 -> {
                        // Stores the returned key on the current user before completeJoin, which
                        // reads it back.
                        AppHelper.kgl(this).currentUser().famKey = res["famkey"] as String
                        completeJoin(this)
                    }
                    404, 400 -> ToastHelper.show(this, R.string.invalid_join_code_message)
                    401 -> ToastHelper.show(this, "Unauthorized")
                    402 -> ToastHelper.show(this, "Group is full")
                }
                view.visibility = View.GONE
                joining = false
            }
            .addOnFailureListener {
                // Failure resets the same state as success and shows the exception's message.
                joining = false
                view.visibility = View.GONE
                Log.wtf("WTF", it)
                ToastHelper.show(this, "Error: " + it.message)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join)

        // Assigned before any navigation can happen, since switchFragment reads this lateinit
        // field.
        currentFragment = DashboardFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content_layout, currentFragment)
            .commit()
        val navigation = findViewById<BottomNavigationView>(R.id.nav_view)
        navigation.setOnNavigationItemSelectedListener {
            onNavigationItemSelected(it)
        }
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if(supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
    /**
     * Only the toolbar's up arrow is handled here, by finishing; other items fall through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //handle back button
        if(item.itemId == android.R.id.home) {
            this.finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
