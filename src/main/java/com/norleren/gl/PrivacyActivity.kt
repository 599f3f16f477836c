/*
 * Shows a privacy screen made of a toolbar above a list, and deletes data chosen by list position.
 * Position 2 removes this member's location history from the database, 3 deletes their photo from
 * storage, and 4 asks a callable cloud function to delete the family's photos. All three build
 * their targets from the familyKey and userId returned by getKglFromActivity. Each deletion runs
 * asynchronously and reports its outcome in a toast. A flag blocks a second cloud request while
 * one is still pending.
 */
package com.norleren.gl

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.geoloc.R
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.storage.FirebaseStorage
import app.family.sync.DatabaseSelector
import app.support.getBackArrowIcon
import app.support.getKglFromActivity
import drawables.GradientBackground
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.listView

class PrivacyActivity : AppCompatActivity() {
    /**
     * Used only by position 4. It is set before the cloud call and cleared in both its success and
     * failure callbacks, so repeated taps meanwhile only show a wait toast.
     */
    private var deleteInProgress = false

    /**
     * Public entry point taking a list position. Positions other than 2, 3 and 4 match no branch
     * and do nothing. The method returns before any deletion completes.
     */
    fun performDeletion(position: Int) {
        when (position) {
            // Remove this member's location history
            2 -> {
                // With familyKey F1 and userId U7, this removes the whole node at history/F1/U7.
                val historyRef = DatabaseSelector.getReference2().child("history/" + getKglFromActivity().familyKey + "/" + getKglFromActivity().userId)

                historyRef.removeValue(object : DatabaseReference.CompletionListener {
                    override  fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
                        // A null error means the removal succeeded.
                        var message = "Deleted!";
                        if (error != null) {
                            message =  "Error! " + error.message;
                        }
                        Toast.makeText(this@PrivacyActivity, message, Toast.LENGTH_SHORT).show();
                    }
                })


            }

            // Remove this member's photo from storage
            3 -> {
                // For the same keys, the object deleted is /F1/U7, one file named by the user id
                // under the family folder.
                val photoRef = FirebaseStorage.getInstance().getReference("/" + getKglFromActivity().familyKey + "/" + getKglFromActivity().userId)
                photoRef.delete().addOnSuccessListener(object: OnSuccessListener<Void>{
                    override fun onSuccess(result: Void?) {
                        Toast.makeText(this@PrivacyActivity, "Your photo has been deleted", Toast.LENGTH_LONG).show();
                    }
                })
                    .addOnFailureListener(object:OnFailureListener {
                        override fun onFailure(error:Exception) {
                           // A failure whose message is null shows no toast at all.
                           error.message?.let {
                               Toast.makeText(this@PrivacyActivity, it, Toast.LENGTH_SHORT).show();
                           }

                        }
                    })
            }
            // Remove all photos of the family through a cloud function
            4 -> {
                if(deleteInProgress) {
                    Toast.makeText(this@PrivacyActivity, "Please, wait. Deletion is on progress...", Toast.LENGTH_LONG).show();
                    return;
                };

                deleteInProgress = true
                val functions = FirebaseFunctions.getInstance()

                // The function receives only the family key, under "famkey", and its reply is read
                // as a map.
                functions.getHttpsCallable("cleaner3").call( mapOf("famkey" to getKglFromActivity().familyKey ))
                    .addOnSuccessListener( object: OnSuccessListener<HttpsCallableResult> {
                        override fun onSuccess(result: HttpsCallableResult) {
                            deleteInProgress = false
                            // If the reply is not a HashMap, the safe cast gives null and nothing
                            // is shown. The flag has already been cleared by then.
                            var data = result.data as? HashMap<*, *>
                            data?.let {
                                var msg = "Unknown error occured";
                                // For example, a reply with status 200 and count 5 shows
                                // "Successfully deleted 5 photos". Any other status shows the
                                // generic message.
                                if (it.get("status") == 200)
                                {
                                    msg = "Successfully deleted " + it.get("count") + " photos";
                                };
                                Toast.makeText(this@PrivacyActivity, msg, Toast.LENGTH_LONG).show();
                            }

                        }
                    })
                .addOnFailureListener( object: OnFailureListener {
                    override  fun onFailure(error: Exception) {
                        deleteInProgress = false
                        var msg = "Error while deleting photos: " + error.localizedMessage;
                        Toast.makeText(this@PrivacyActivity, msg, Toast.LENGTH_LONG).show();
                    }
                });



            }

        }

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        linearLayout {
            setBackground( GradientBackground() )
            setOrientation(LinearLayout.VERTICAL);
            // The id lets findViewById find this toolbar once the layout exists, so
            // setSupportActionBar must run after this block.
            val toolbar = ankoView(::Toolbar, 0) {
                id = R.id.activity_toolbar
            }
            toolbar.layoutParams = LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            listView {
                setAdapter( PrivacyOptionsAdapter(this@PrivacyActivity) );
            }
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.activity_toolbar))
        // The !! assumes the action bar exists, which holds only after the setSupportActionBar
        // call above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(getBackArrowIcon())
        supportActionBar!!.setTitle(getString(R.string.title_privacy_manager))
    }

    /**
     * Every menu item, including the home arrow, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true;
    }
}
