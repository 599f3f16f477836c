package feedback

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import app.support.showSnackbar
import com.google.android.material.snackbar.Snackbar

/**
 * Shows an error message as a long snackbar, like app.support's showSnackbar.
 */
fun showErrorResHelperUtils(activity: Activity, text: Int) = activity.showSnackbar(text)

/**
 * The same for a text: a long snackbar on the content view's first child.
 */
fun showErrorTextHelperUtils(activity: Activity, text: String) {
    val mainView = (activity.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
    Snackbar.make(mainView!!, text, Snackbar.LENGTH_LONG).show()
}
