/*
 * Estimates server time by adding the offset that Firebase Realtime Database publishes under
 * .info/serverTimeOffset to the local clock, updating it on every change. startSync must run first
 * to register the listener; until the first update arrives, or if the value is null, the offset
 * stays 0 and serverTimeMillis returns plain local time.
 */
package app.geoloc2

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlin.math.roundToLong

object ServerClock: ValueEventListener {

    fun serverTimeMillis(): Long{
        return System.currentTimeMillis() + offsetMillis
    }

    private var offsetMillis : Long = 0
    private var offsetSeconds : Long = 0
    override fun onCancelled(error: DatabaseError) {
        Log.wtf("Clock", error.toString())
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        offsetMillis = (snapshot.getValue(Double::class.java) ?: 0.0).roundToLong()
        offsetSeconds = offsetMillis/1000
    }

    public fun startSync(){
        val offsetRef = FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset")
        offsetRef.addValueEventListener(this)

    }

}
