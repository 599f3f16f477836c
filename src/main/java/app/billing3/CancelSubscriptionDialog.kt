/*
 * A cancelable dialog that asks a server-side Firebase callable function to cancel the family's
 * paid plan. onCreate inflates the layout and wires the button. A click calls cancelPurchase for
 * PaymentType.PREMIUM and cancelSubscription for every other type. Both calls send the family key
 * from getKglFromContext, hide the button and show the progress bar. The companion handlers then
 * report back through the optional CancelListener and toasts. A success dismisses the dialog,
 * while a failure restores the button so the user can try again.
 */
package app.billing3

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.geoloc.R
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import app.support.getKglFromContext

/**
 * Passing true and a cancel listener makes back-press or an outside tap dismiss the dialog.
 */
class CancelSubscriptionDialog(
    context: Context,
    private val type: PaymentType
) : Dialog(context, true, DialogInterface.OnCancelListener { dismissDialog(it) }) {

    // Stays null unless setListener is called, in which case results are shown only as toasts.
    private var listener: CancelListener? = null

    // The lookup runs once on first access, so it must not be read before onCreate has called
    // setContentView.
    private val cancelButton: TextView by lazy {
        findViewById(R.id.yooCancelBtn)
    }

    private val progressBar: ProgressBar by lazy {
        findViewById(R.id.yooCancelPrg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.yoo_cancel_dialog)
        // Passing this to the companion handler keeps the dialog instance as the only state the
        // handlers touch.
        cancelButton.setOnClickListener { onCancelClick(this) }

        // Use Glide
        val bmImg = findViewById<ImageView>(R.id.icon_unsub)
        // Glide loads the drawable into the icon asynchronously, tied to the dialog's context.
        Glide.with(context).load(R.drawable.unsubscribe).into(bmImg)
    }

    // Hiding the button while the call is pending stops a second cancellation request. Only the
    // failure handler shows it again.
    private fun cancelSubscription() {
        progressBar.visibility = View.VISIBLE
        cancelButton.visibility = View.GONE

        val cancelSub = FirebaseFunctions.getInstance().getHttpsCallable("cancelMonitorSub").call(
            mapOf(
                Pair("famKey", context.getKglFromContext().familyKey)
            )
        )
        // On failure both listeners fire. The completion handler acts only when isSuccessful is
        // true, so error handling is left to the failure listener.
        cancelSub.addOnCompleteListener { res -> onCancelSubscriptionResult(this, res) }
        cancelSub.addOnFailureListener { e -> onCancelSubscriptionFailure(this, e) }
    }

    private fun cancelPurchase() {
        progressBar.visibility = View.VISIBLE
        cancelButton.visibility = View.GONE

        val cancelPurchase = FirebaseFunctions.getInstance().getHttpsCallable("cancelPurchase").call(
            mapOf(
                Pair("famKey", context.getKglFromContext().familyKey)
            )
        )
        // Same split as in cancelSubscription: completion handles success and failure handles
        // errors.
        cancelPurchase.addOnCompleteListener { res -> onCancelPurchaseResult(this, res) }
        cancelPurchase.addOnFailureListener { e -> onCancelPurchaseFailure(this, e) }
    }

    fun setListener(listen: CancelListener) {
        listener = listen
    }

    companion object {
        private fun dismissDialog(dialogInterface: DialogInterface) {
            dialogInterface.dismiss()
        }

        /**
         * Success notifies the listener before dismissing. A failed task is ignored here because
         * onCancelSubscriptionFailure covers it.
         */
        private fun onCancelSubscriptionResult(d: CancelSubscriptionDialog, result: Task<HttpsCallableResult>) {
            Log.w("YOOKASSA", "isYooKassaPrem success ${result.isSuccessful} ${result.exception?.message}")
            if (result.isSuccessful) {
                d.listener?.onSuccess()
                Toast.makeText(d.context, "Succeeded", Toast.LENGTH_LONG).show()
                d.dismiss()
                d.progressBar.visibility = View.GONE
            }
        }

        /**
         * Leaves the dialog open with the button visible again, so the user can retry.
         */
        private fun onCancelSubscriptionFailure(d: CancelSubscriptionDialog, e: Exception) {
            d.listener?.onError()
            Toast.makeText(d.context, "Произошла ошибка", Toast.LENGTH_LONG).show()
            Log.w("YOOKASSA", "isYooKassaPrem failure: ${e.message}")
            d.progressBar.visibility = View.GONE
            d.cancelButton.visibility = View.VISIBLE
        }

        private fun onCancelPurchaseResult(d: CancelSubscriptionDialog, result: Task<HttpsCallableResult>) {
            Log.w("YOOKASSA", "isYooKassaPrem success ${result.isSuccessful} ${result.exception?.message}")
            if (result.isSuccessful) {
                d.listener?.onSuccess()
                Toast.makeText(d.context, "Succeeded", Toast.LENGTH_LONG).show()
                d.dismiss()
                d.progressBar.visibility = View.GONE
            }
        }

        private fun onCancelPurchaseFailure(d: CancelSubscriptionDialog, e: Exception) {
            d.listener?.onError()
            Toast.makeText(d.context, "Произошла ошибка", Toast.LENGTH_LONG).show()
            Log.w("YOOKASSA", "isYooKassaPrem failure: ${e.message}")
            d.progressBar.visibility = View.GONE
            d.cancelButton.visibility = View.VISIBLE
        }

        /**
         * Any type other than PREMIUM takes the subscription path.
         */
        private fun onCancelClick(d: CancelSubscriptionDialog) {
            if (d.type == PaymentType.PREMIUM) {
                d.cancelPurchase()
            } else {
                d.cancelSubscription()
            }
        }
    }
}
