package app.audio

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/**
 * Editor.apply as on a phone: it returns at once and the write goes on on the preferences' own
 * thread. Robolectric's apply waits for the write on the caller's thread, and that wait swallows an
 * interrupt that the recording thread needs to stop.
 */
@Implements(className = "android.app.SharedPreferencesImpl\$EditorImpl", isInAndroidSdk = false)
class PhoneSharedPreferencesEditor {
    @RealObject
    private lateinit var realObject: Any

    @Implementation
    protected fun apply() {
        Shadow.directlyOn<Any>(realObject, "android.app.SharedPreferencesImpl\$EditorImpl", "apply")
    }
}
