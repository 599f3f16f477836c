/*
 * Lets the user sign in to Firebase either anonymously or with a Google account, then routes them
 * onward. Both buttons end in onComplete; the Google path first goes through the system sign-in
 * screen and onActivityResult, which turns the Google ID token into a Firebase credential. On
 * success the shared user from AppUtils.getKgl gets the Firebase uid and display name. New
 * accounts then go straight to FamilyActivity, while returning ones first have their stored record
 * read by AuthActivity$UserDataListener. The loading indicator shows while a sign-in task runs and
 * is hidden again only on failure.
 */
package com.norleren.gl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.norleren.gl.Containers.FamilyPrefs;
import com.norleren.gl.backend.Backend;
import com.wang.avi.AVLoadingIndicatorView;

import kotlin.Lazy;
import kotlin.LazyKt;

import utils.AppUtils;

public final class AuthActivity extends AppCompatActivity implements OnCompleteListener<AuthResult> {
    /**
     * findViewById cannot run in the constructor because no layout exists yet, so the indicator
     * lookup waits until first use, which must come after setContentView in onCreate.
     */
    private final Lazy aviLazy;

    public AuthActivity() {
        aviLazy = LazyKt.lazy(() -> (AVLoadingIndicatorView) findViewById(app.geoloc.R.id.avi));
    }

    private final FirebaseAuth getFirebaseAuth() {
        return FirebaseAuth.getInstance();
    }

    private final AVLoadingIndicatorView getAviView() {
        return (AVLoadingIndicatorView) aviLazy.getValue();
    }

    private final void loadUserFamily(final FirebaseUser firebaseUser) {
        // The path uses the id that onComplete stored on the shared user, not the firebaseUser
        // argument, so setId must run first; the listener turns keepSynced(true) off again.
        final DatabaseReference ref = Backend.Companion.getDb().child("/users/" + AppUtils.getKgl(this).getUser().getId());
        ref.keepSynced(true);
        ref.addListenerForSingleValueEvent(new AuthActivity$UserDataListener(ref, this));
    }

    public final void anonAuth(final View v) {
        // Passing the activity as the first argument scopes the listener to it, so the Tasks API
        // drops the listener when the activity stops.
        this.getFirebaseAuth().signInAnonymously().addOnCompleteListener(this, this);
        this.getAviView().setVisibility(View.VISIBLE);
        this.getAviView().show();
    }

    public final void googleAuth(final View v) {
        final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build();
        final Intent signInIntent = GoogleSignIn.getClient(this, options).getSignInIntent();
        // Request code 509 is the value onActivityResult checks to recognise this sign-in result.
        this.startActivityForResult(signInIntent, 509);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 509) {
            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when Google sign-in failed or was cancelled; that case is
                // only logged, with no toast and no loading indicator.
                final GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account == null) {
                    return;
                }
                final String idToken = account.getIdToken();
                // No Firebase credential can be built without an ID token, so the method returns
                // silently and the user stays on this screen.
                if (idToken == null) {
                    return;
                }
                final AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
                this.getFirebaseAuth().signInWithCredential(credential).addOnCompleteListener(this);
                this.getAviView().setVisibility(View.VISIBLE);
                this.getAviView().show();
            }
            catch (ApiException e) {
                Log.w("AuthActivity", "Google sign in failed", e);
            }
        }
    }

    @Override
    public void onComplete(final Task<AuthResult> task) {
        // On failure the indicator is hidden, and the exception's localized message, when present,
        // is shown as a short toast; a null exception or message leaves only the hidden indicator.
        if (!task.isSuccessful()) {
            this.getAviView().hide();
            this.getAviView().setVisibility(View.GONE);
            if (task.getException() != null) {
                Log.wtf("WTF", task.getException());
            }
            String localizedMessage;
            if (task.getException() != null) {
                localizedMessage = task.getException().getLocalizedMessage();
            }
            else {
                localizedMessage = null;
            }
            if (localizedMessage == null) {
                return;
            }
            Toast.makeText(this, localizedMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        final AuthResult authResult = task.getResult();
        if (authResult == null) {
            return;
        }
        final FirebaseUser user = authResult.getUser();
        if (user == null) {
            return;
        }
        AppUtils.getKgl(this).getUser().setId(user.getUid());
        final FamilyPrefs prefs = AppUtils.getKgl(this).getUser();
        String name;
        if ((name = user.getDisplayName()) == null) {
            // Accounts without a display name, such as anonymous ones, are stored as "NoName".
            name = "NoName";
        }
        prefs.setName(name);
        AppUtils.getKgl(this).setState(-1);
        final AdditionalUserInfo userInfo = authResult.getAdditionalUserInfo();
        // Stays false when additional user info is absent, so such sign-ins take the
        // returning-user path and read the database.
        boolean isNewUser = false;
        if (userInfo != null) {
            isNewUser = userInfo.isNewUser();
        }
        if (isNewUser) {
            this.startActivity(new Intent(this, FamilyActivity.class));
            this.overridePendingTransition(app.geoloc.R.anim.slide_in_right, app.geoloc.R.anim.no_anim);
            this.finish();
            return;
        }
        this.loadUserFamily(user);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(app.geoloc.R.layout.activity_auth_2);
        ((AppCompatButton) this.findViewById(app.geoloc.R.id.google_button)).setOnClickListener(this::googleAuth);
        ((AppCompatButton) this.findViewById(app.geoloc.R.id.anon_button)).setOnClickListener(this::anonAuth);
    }
}
