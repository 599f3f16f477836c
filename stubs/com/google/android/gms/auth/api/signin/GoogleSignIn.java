// Stand-in for Google Sign-In (play-services-auth, not served here): any returned result signs in a generated account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class GoogleSignIn {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * No data (the sign-in screen was left) fails with SIGN_IN_CANCELLED. Any data signs in an
     * account whose ID token is generated here; nothing personal is made up. Data naming an account
     * (extra "authAccount", as the account picker returns it) gets that account's token every time,
     * so the same account signs in to the same user again.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String account = data.getStringExtra("authAccount");
        return Tasks.forResult(new GoogleSignInAccount("stand-in-id-token-" + (account != null ? account : UUID.randomUUID())));
    }
}
