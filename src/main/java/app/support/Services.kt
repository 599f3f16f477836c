/*
 * Extension helpers for Google Play services: asking the user to enable device location, reading a
 * lazily created Remote Config instance with XML defaults, fetching and activating its values, and
 * launching the in-app review flow. The location, fetch and review helpers start asynchronous
 * tasks and return nothing to the caller.
 */
package app.support

import android.app.Activity
import android.util.Log
import app.geoloc.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.android.gms.location.LocationServices
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

fun Activity.enableGoogleLocationServices(
    requestCode: Int
) {
    val highAccuracyRequest = LocationRequest()
    val balancedPowerRequest = LocationRequest()
    // Both priorities are added so one settings check covers high-accuracy and balanced-power
    // location together.
    LocationSettingsRequest
        .Builder()
        .addLocationRequest(highAccuracyRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
        .addLocationRequest(balancedPowerRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY))
        .run {
            LocationServices
                .getSettingsClient(this@enableGoogleLocationServices)
                .checkLocationSettings(build())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) task.getResult()
                }
                .addOnFailureListener { exception ->
                    if ((exception as? ApiException)?.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        // Only a RESOLUTION_REQUIRED status opens the system dialog. Its outcome
                        // returns to the activity's onActivityResult with requestCode, and any
                        // throw while launching it is ignored.
                        try {
                            (exception as? ResolvableApiException)?.startResolutionForResult(this@enableGoogleLocationServices, requestCode)
                        } catch (ignored: Throwable) {
                        }
                    }
                }
        }
}

fun FirebaseRemoteConfig.getConfigValue(
    id: String
): FirebaseRemoteConfigValue = getValue(id)

/**
 * The instance is created on first use, so the defaults are set once per process. setDefaultsAsync
 * is not awaited before the instance is returned.
 */
private val remoteConfigLazy = lazy {
    FirebaseRemoteConfig.getInstance().apply {
        setDefaultsAsync(R.xml.remote_config_defaults)
    }
}

fun getRemoteConfig(): FirebaseRemoteConfig = remoteConfigLazy.value

/**
 * activate() runs only after fetch() succeeds. Its exceptions are logged under "REMCONF" instead of being
 * thrown to the caller.
 */
fun fetchRemoteConfig() {
    // There is no failure listener, so a failed fetch is not reported anywhere.
    getRemoteConfig().fetch().addOnSuccessListener {
        try {
            getRemoteConfig().activate()
        } catch (exception: Exception) {
            Log.wtf("REMCONF", exception)
        }
    }
}

fun Activity.requestAppReview() {
    val reviewManager = ReviewManagerFactory.create(this)
    reviewManager.requestReviewFlow().addOnSuccessListener {
        // The review flow launches only when the request succeeds with a non-null ReviewInfo.
        if (it != null) {
            reviewManager.launchReviewFlow(this, it)
        }
    }
}
