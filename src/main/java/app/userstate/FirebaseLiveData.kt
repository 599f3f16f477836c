/*
 * Exposes a Firebase Realtime Database node as LiveData and listens to it only while the LiveData
 * has active observers. Each change is decoded into T and published; a cancelled listener
 * publishes null and then runs the caller's onCancel.
 */
package app.userstate

import android.util.Log
import androidx.lifecycle.LiveData
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener

class FirebaseLiveData<T> : LiveData<T> {
    private val reference: DatabaseReference
    private val type: Class<T>?

    private val converter: GenericTypeIndicator<T>?

    private val onCancel: () -> Unit

    constructor(reference: DatabaseReference, type: Class<T>, onCancel: () -> Unit) {
        this.reference = reference
        this.type = type
        converter = null
        this.onCancel = onCancel
    }

    /**
     * The cast is unchecked for the generic T; readValue decodes with the given class, so the
     * value is already of that type or null.
     */
    private fun publish(newValue: Any?) {
        value = newValue as T
    }

    /**
     * onActive() and onInactive() must hand over the same `listener` instance, so it is kept as one property.
     */
    override fun onActive() {
        super.onActive()
        // Adding the listener on activation and removing it on inactivation leaves no listener on
        // the node while nobody observes.
        this.reference.addValueEventListener(this.listener)
    }

    override fun onInactive() {
        super.onInactive()
        this.reference.removeEventListener(this.listener)
    }

    private val listener: ValueEventListener =
        object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try {
                    /** Reads the snapshot with the class when one is set, else with the converter */
                    fun readValue() : Any? {
                        if (type != null){
                            return dataSnapshot.getValue(type)
                        } else {
                            return dataSnapshot.getValue(converter!!)
                        }
                    }

                    // On a decode failure nothing is published, so observers keep the last value
                    // and only the two log lines record the failure.
                    publish(readValue())
                } catch (e: Exception) {
                    Log.wtf("WTF", "error is$e")
                    Log.wtf("WTF", "Failed to parse " + dataSnapshot.ref + " ")
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // null is published before onCancel runs, so observers see the cleared value
                // first.
                publish(null)
                onCancel.invoke()
            }
        }
}
