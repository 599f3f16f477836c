/*
 * Opens a DatePickerDialog that runs on older Samsung devices with a context wrapped in the Holo
 * light dialog theme. On other devices it uses the caller's context unchanged.
 */
package app.support

import android.app.DatePickerDialog
import android.content.Context
import android.os.Build
import androidx.appcompat.view.ContextThemeWrapper

class DatePickerDialogCompat(
    context: Context,
    listener: DatePickerDialog.OnDateSetListener?,
    year: Int,
    monthOfYear: Int,
    dayOfMonth: Int
) : DatePickerDialog(
    ThemeHelper.wrapContext(context),
    listener,
    year,
    monthOfYear,
    dayOfMonth
) {
    /**
     * These helpers sit in the companion because superclass constructor arguments are evaluated
     * before the instance exists. The fix applies only when the manufacturer is samsung, in any
     * letter case, and the API level is 22 or lower.
     */
    private companion object ThemeHelper {
        // Older Samsung devices get the Holo light dialog theme instead
        fun needsLightThemeFix(): Boolean =
            Build.MANUFACTURER.equals(
                "samsung",
                ignoreCase = true
            ) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1

        fun wrapContext(mainContext: Context): Context =
            if (needsLightThemeFix()) {
                ContextThemeWrapper(mainContext, android.R.style.Theme_Holo_Light_Dialog)
            } else mainContext
    }
}
