// Stand-in for Firebase Authentication (not served here): whether a sign-in created the user.
package com.google.firebase.auth;

public class AdditionalUserInfo {
    private final boolean newUser;

    AdditionalUserInfo(boolean newUser) {
        this.newUser = newUser;
    }

    /** True the first time a uid signs in during this process. */
    public boolean isNewUser() {
        return newUser;
    }
}
