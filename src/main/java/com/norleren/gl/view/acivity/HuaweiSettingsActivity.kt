/*
 * Shows a shimmer-backed screen whose Next button opens the Huawei system manager's startup-app
 * list and then closes this activity. The target activity is chosen by the shared companion flag
 * emui8, which only checkEmui sets, from the EMUI version in the system properties. So checkEmui
 * has to run before the button is pressed; otherwise both flags stay false and the non-EMUI-8
 * component is used.
 */
package com.norleren.gl.view.acivity

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.geoloc.R
import ui.shimmer.ShimmerDrawable

class HuaweiSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.huawei_settings_1)
        findViewById<ConstraintLayout>(R.id.root).background = ShimmerDrawable()
        findViewById<Button>(R.id.next).setOnClickListener { onNextClick(it) }
    }

    private fun openStartupManager() {
        val intent = Intent()
        // EMUI 8 has its own component; every other case, including an unknown version, uses the
        // second one.
        if(emui8)
            intent.component = ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
            )
        else
            intent.component = ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A missing target activity throws here and is only printed, and finish() in finally
        // closes this screen whether or not the launch worked.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            finish()
        }
    }

    private fun onNextClick(view: View) {
        openStartupManager()
    }

    companion object {
        /**
         * Both flags are plain mutable statics; checkEmui overwrites them on every successful
         * read.
         */
        var emui9or10 = false
        var emui8 = false

        // Reads the EMUI major version from the system properties
        fun checkEmui(): Boolean {
            try {
                val systemProperties = Class.forName("android.os.SystemProperties")
                val getProperty = systemProperties.getMethod("get", String::class.java)
                // The property is read through reflection, and a leading "EmotionUI_" prefix is
                // cut off, so "EmotionUI_9.1.0" becomes "9.1.0".
                var emui = (getProperty.invoke(systemProperties, "ro.build.version.emui") as String).run {
                    if(startsWith("EmotionUI_")) substring(10, length) else this
                }
                // The major version is the text before the first dot, so "9.1.0" gives 9 and sets
                // emui9or10; non-numeric text gives null, and both flags become false.
                val version = emui.substringBefore('.').toIntOrNull()
                emui9or10 = version == 9 || version == 10
                emui8 = version == 8
                return emui9or10 || emui8
            } catch (e: Exception) {}
            return false
        }
    }
}
