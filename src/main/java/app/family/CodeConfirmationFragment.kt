/*
 * Collects a join code and hands it to the host JoinActivity's joinByCode together with the
 * progress bar, so the fragment works only inside a JoinActivity. The code is sent when Enter is
 * released, when the text reaches exactly seven characters, or when the Join button is pressed.
 * onViewCreated binds the views before initCodeInput uses them, and onStart focuses the field and
 * opens the soft keyboard.
 */
package app.family

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import app.geoloc.R

import com.norleren.gl.view.acivity.JoinActivity

internal class CodeConfirmationFragment : Fragment() {

    private lateinit var codeText: EditText
    private lateinit var progressBar: ProgressBar

    private fun initCodeInput() {
        // Only the key-up of Enter submits, so one press sends once; returning false lets every
        // other key reach the field.
        codeText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                (requireActivity() as JoinActivity).joinByCode(codeText.text.toString(), progressBar)
                true
            } else false
        }

        codeText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                s.length.let {
                    // Fires only when the length becomes exactly 7, for example on the seventh
                    // typed character or on a paste of seven; an eighth character does not send
                    // again.
                    if (s.length == 7) (requireActivity() as JoinActivity).joinByCode(s.toString(), progressBar)
                }
            }
        })
    }

    private fun showKeyboard(view: View) {
        // The keyboard is requested only if the view actually took focus, and a missing input
        // method service is skipped.
        if (view.requestFocus()) {
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
                showSoftInput(view, 0)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_code_confirmation, container, false)

    override fun onDestroy() {
        super.onDestroy()
        showKeyboard(codeText)
    }

    override fun onStart() {
        super.onStart()
        val view = requireActivity().findViewById<View>(R.id.codeValue)
        showKeyboard(view)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        codeText = view.findViewById(R.id.codeValue)
        progressBar = view.findViewById(R.id.code_progress)

        view.findViewById<Button>(R.id.join).setOnClickListener {
            (requireActivity() as JoinActivity).joinByCode(codeText.text.toString(), progressBar)
        }

        initCodeInput()
    }
}
