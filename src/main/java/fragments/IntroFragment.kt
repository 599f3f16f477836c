package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.geoloc.R

/**
 * The intro shown on the welcome screen after its first tap: what the app does. The welcome
 * screen's button, below it, goes on to sign-in.
 */
class IntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_intro, container, false)
}
