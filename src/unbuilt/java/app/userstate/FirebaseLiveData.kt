package app.userstate

import android.util.Log
import androidx.lifecycle.LiveData
import com.google.firebase.database.a_2
import com.google.firebase.database.b_2
import i9.f_2
import i9.k_2

/**
 * Publishes each value read at `reference` while the listener is attached. A read that fails to
 * parse is logged and skipped, so observers keep the last value.
 */
class FirebaseLiveData<T> : LiveData<T> {
    private val reference: b_2
    private val type: Class<T>?

    private val converter: f_2<T>?

    private val onCancel: () -> Unit

    constructor(reference: b_2, type: Class<T>, onCancel: () -> Unit) {
        this.reference = reference
        this.type = type
        converter = null
        this.onCancel = onCancel
    }

    /**
     * Unchecked cast: a null read passes through to observers as null.
     */
    private fun publish(newValue: Any?) {
        o(newValue as T)
    }

    /**
     * k() and l() must hand over the same `listener` instance, so it is kept as one property.
     */
    override fun k() {
        super.k()
        this.reference.d(this.listener)
    }

    override fun l() {
        super.l()
        this.reference.r(this.listener)
    }

    private val listener: k_2 =
        object : k_2 {
            override fun b(dataSnapshot: a_2) {
                try {
                    /** Reads the snapshot with the class when one is set, else with the converter */
                    fun check() : Any? {
                        if (type != null){
                            return dataSnapshot.i(type)
                        } else {
                            return dataSnapshot.h(converter!!)
                        }
                    }

                    val output = check()
                    publish(output)
                } catch (e: Exception) {
                    Log.wtf("WTF", "error is$e")
                    Log.wtf("WTF", "Failed to parse " + dataSnapshot.f() + " ")
                }
            }

            // Observers get null before `onCancel` runs.
            override fun a(databaseError: i9.b_2) {
                publish(null)
                onCancel.invoke()
            }
        }
}
