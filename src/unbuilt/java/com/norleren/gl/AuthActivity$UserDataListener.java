/*
 * Runs the one-shot read of the signed-in user's database record that AuthActivity.loadUserFamily
 * starts. A record that is found is merged into the locally held user. On either data or
 * cancellation the activity moves on to FamilyActivity and the reference is released.
 */
package com.norleren.gl;

import android.content.Intent;

import app.geoloc.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.norleren.gl.Containers.FamilyPrefs;

import utils.AppUtils;

public final class AuthActivity$UserDataListener implements ValueEventListener {
    final DatabaseReference reference;
    final AuthActivity activity;

    public AuthActivity$UserDataListener(final DatabaseReference reference, final AuthActivity activity) {
        this.reference = reference;
        this.activity = activity;
    }

    @Override
    public void onCancelled(final DatabaseError error) {
        this.activity.startActivity(new Intent(this.activity, FamilyActivity.class));
        this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
        this.activity.finish();
        // Removing the listener and calling keepSynced(false) undo what loadUserFamily set up, so
        // the path stops being kept synced once sign-in has moved on.
        this.reference.removeEventListener(this);
        this.reference.keepSynced(false);
    }

    @Override
    public void onDataChange(final DataSnapshot snapshot) {
        final FamilyPrefs familyPrefs = snapshot.getValue(FamilyPrefs.class);
        // getValue yields null when nothing is stored at the path, as for a user with no saved
        // record; navigation below still happens in that case.
        if (familyPrefs != null) {
            AppUtils.getKgl(this.activity).getUser().update(familyPrefs);
            AppUtils.getPrefs(this.activity).put("old_family_from_db", null);
        }
        this.activity.startActivity(new Intent(this.activity, FamilyActivity.class));
        this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
        this.activity.finish();
        this.reference.removeEventListener(this);
        this.reference.keepSynced(false);
    }
}
