// Stand-in for Firebase Realtime Database (not served here): value listener of the in-process tree.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
