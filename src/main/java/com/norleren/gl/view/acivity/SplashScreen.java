/*
 * Routing screen that decides where the app goes at startup. onCreate logs the open, requests
 * remote config and starts the permanent service when the user data asks for it. It then either
 * blocks with an update screen, forwards to the family or main screen, or shows the welcome flow.
 * The welcome flow uses two taps on the same button: the first swaps in the intro fragment, the
 * second opens the auth screen.
 */
package com.norleren.gl.view.acivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.geoloc.R;

import app.support.GeoUtilsKt;
import app.support.ServicesKt;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.norleren.gl.backend.user.UserData;
import com.norleren.gl.service.PermanentService;
import com.norleren.gl.service.TemporarySerice;

import fragments.IntroFragment;

public class SplashScreen extends AppCompatActivity {
    private static final void openAuthActivity(SplashScreen splashScreen, View view) {
        GeoUtilsKt.getKglFromActivity(splashScreen).getUser().setRole(false);
        splashScreen.startActivity(new Intent(splashScreen, AuthActivity.class));
        splashScreen.overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
        splashScreen.finish();
    }

    private static final void openPlayStore(SplashScreen splashScreen, View view) {
        try {
            // Tries the store app's market scheme first and falls back to the web page when no app
            // handles that scheme.
            splashScreen.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=app.geoloc")));
        } catch (ActivityNotFoundException e) {
            splashScreen.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=app.geoloc")));
        }
    }

    private final void showChooseRoleScreen() {
        GeoUtilsKt.analyticsHelper(this).logEvent("welcome_screen_seen", null);
        setContentView(R.layout.choose_role_2);
        findViewById(R.id.button7).setOnClickListener(view -> onWelcomePassed(this, view));
    }

    private static final void onWelcomePassed(SplashScreen splashScreen, View view) {
        GeoUtilsKt.analyticsHelper(splashScreen).logEvent("welcome_screen_passed", null);
        splashScreen.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_in_right).replace(R.id.root, new IntroFragment())
                .commit();
        // Rebinding the same button makes the next tap open the auth screen instead of showing the
        // intro again.
        view.setOnClickListener(view1 -> openAuthActivity(splashScreen, view1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no fragments are restored from an
        // earlier instance.
        super.onCreate(null);
        GeoUtilsKt.analyticsHelper(this).logEvent("app_open", null);
        ServicesKt.fetchRemoteConfig();
        // The service is started only when it is not already running; the temporary service is
        // then stopped because the permanent one takes over.
        if (UserData.INSTANCE.getPermanentServiceNeeded() && !PermanentService.Companion.isRunning()) {
            startForegroundService(new Intent(this, PermanentService.class));
            if (TemporarySerice.isRunning()) {
                stopService(new Intent(this, TemporarySerice.class));
            }
        }
        FirebaseRemoteConfigValue minimumVersion = ServicesKt.getConfigValue(ServicesKt.getRemoteConfig(), "minimum_android_version");
        // Ask for an update when this build is below the required minimum
        if (1348 < minimumVersion.asLong()) {
            setContentView(R.layout.update_demand);
            findViewById(R.id.update_button).setOnClickListener(view -> openPlayStore(this, view));
            return;
        }
        int familyStatus = GeoUtilsKt.getKglFromActivity(this).getFamilyStatus();
        // A status of -2 shows the welcome flow, -1 opens the family screen, and 0 opens the main
        // screen, reusing an existing instance through REORDER_TO_FRONT. Any other value starts
        // nothing but still finishes.
        if (familyStatus != -2) {
            if (familyStatus != -1) {
                if (familyStatus == 0) {
                    Intent main = new Intent(this, MainActivity.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(main);
                }
            } else {
                startActivity(new Intent(this, FamilyActivity.class));
            }
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        showChooseRoleScreen();
    }
}
