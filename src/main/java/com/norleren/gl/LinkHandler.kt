/*
 * Splash activity that reads an incoming invite or promo link before the splash screen's own
 * onCreate runs. Links arrive two ways: the intent data, when it starts with the expected prefix,
 * and, for a device whose familyStatus is negative, a Firebase Dynamic Link resolved
 * asynchronously. Both end in handleLinkPath, which stores a family key on the user and may switch
 * databases for invites, or registers promos through a callable Cloud Function on a background
 * thread.
 */
package com.norleren.gl

import android.os.Bundle
import android.provider.Settings
import app.family.sync.DatabaseSelector
import app.support.AppException
import app.support.getKglFromActivity
import app.support.logThrowable
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.functions.FirebaseFunctions
import com.norleren.gl.view.acivity.SplashScreen
import org.jetbrains.anko.doAsync

class LinkHandler : SplashScreen() {

    @Suppress("DEPRECATION")
    private fun fetchDynamicLink() {
        // The result arrives after onCreate has returned; a null result, link or path is ignored,
        // and failures are only logged.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener {

                        if (it != null) {
                            val deepLink = it.getLink()
                            if (deepLink != null) {
                                val deepLinkPath = deepLink.encodedPath
                                if (deepLinkPath != null) {
                                    openDeepLink(this, deepLinkPath)
                                }
                            }

                        }

                }.addOnFailureListener {
                            logError(it)

                        }
    }

    private fun registerPromo(promoKey: String) {
        val context = this.applicationContext
        // Runs off the main thread, which the advertising id lookup requires; any exception from
        // the lookup leaves the id null.
        doAsync {
            
            var advertisingId: String? = null

            try {
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).id
            } catch (e: Exception) {

            }

            // Fall back to the device id when no advertising id is available
            if (advertisingId == null) {
                advertisingId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }


            if (advertisingId != null) {
                FirebaseFunctions.getInstance().getHttpsCallable("registerPromo").call(
                    mapOf(
                        "famuid" to promoKey,
                        "aid" to advertisingId
                    )
                )
            } else {
                AppException.log("famkey $promoKey aid is null")
            }
        }

    }

    private fun handleLinkPath(path: String) {

        when {
            // Invite is tested first, so a path containing both invite and promo is treated as an
            // invite. The key is the text after the last slash: /i/ABC gives ABC, and a trailing
            // slash gives an empty key.
            path.contains("invite") || path.contains("/i/") -> {
                val familyKey: String = path.substringAfterLast("/")
                // Long keys carry the database index in their last digit
                if (familyKey.length > 20) {
                    // Example: a 21-character key ending in 3 selects database 3; a non-digit last
                    // character selects -1.
                    DatabaseSelector.select(familyKey.last().toString().toIntOrNull() ?: -1)
                }


                val device = getKglFromActivity()
                device.user.famKey = familyKey
            }
            path.contains("promo") -> {
                registerPromo(path.substringAfterLast("/"))
            }
        }
    }




    override fun onCreate(savedInstanceState: Bundle?) {
        val device = getKglFromActivity()

        // The dynamic link is fetched only while familyStatus is negative; the intent data below
        // is checked either way, so both can run.
        if (device.familyStatus < 0) {
            fetchDynamicLink()
        }
        val intent = intent
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                val link = data.toString()
                // Intent data with any other prefix is ignored.
                if (link.startsWith("https://links.example")) {
                    // The path alone: a query (?utm_source=...) is no part of a key.
                    handleLinkPath(link.substringBefore('?'))
                }
            }
        }

        // super.onCreate runs after the intent link is handled, so its family key and database
        // choice are set before the splash screen starts.
        super.onCreate(savedInstanceState)
    }

    companion object {

        private fun openDeepLink(activity: LinkHandler, deepLinkPath: String) {
            activity.handleLinkPath(deepLinkPath)
        }

        private fun logError(exception: Exception) = exception.logThrowable()
    }
}
