/*
 * Shows the join-or-create screen and forwards its two button taps to the hosting FamilyActivity,
 * passing the tapped button along. The join button calls openJoinActivity; the create button, a
 * progress button, calls createNewFamily.
 */
package app.family

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.geoloc.R
import br.com.simplepass.loadingbutton.customViews.CircularProgressButton
import com.norleren.gl.view.acivity.FamilyActivity

class JoinOrCreateFragment: Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.join_or_create_activity, null) as LinearLayout
        val activity = getActivity()
        // Throws at once if the fragment has no context.
        context!!
        // The activity is read once here and the handlers cast it to FamilyActivity, so any other
        // host, or none, throws on tap.
        root.findViewById<Button>(R.id.join_button).setOnClickListener { onJoinClicked(activity, it) }
        root.findViewById<CircularProgressButton>(R.id.create_button).setOnClickListener { onCreateClicked(activity, it) }
        return root
    }

    private fun onJoinClicked(activity: FragmentActivity?, view: View) {
        (activity as FamilyActivity).openJoinActivity(view as Button)
    }

    private fun onCreateClicked(activity: FragmentActivity?, view: View) {
        (activity as FamilyActivity).createNewFamily(view as CircularProgressButton)
    }

    companion object {

    }
}
