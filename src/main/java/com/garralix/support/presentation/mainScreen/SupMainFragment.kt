/*
 * Shows the support chat list and reacts to three view model streams. A UI state switches between
 * a progress bar, an error text and the list. The chat list feeds the adapter. A chat state
 * decides what the retry button does. Tapping a chat opens the second screen with that chat's id,
 * and the toolbar's navigation icon closes the whole activity. The view model comes from onCreate,
 * the binding and adapter from onCreateView, and collection starts in onViewCreated, so the
 * adapter exists before any chats arrive.
 */
package com.garralix.support.presentation.mainScreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import app.databinding.SupMainBinding
import app.geoloc.R
import kotlinx.coroutines.launch
import app.chat3.SupMainViewModel

class SupMainFragment : Fragment() {

    /**
     * Scoped to this fragment, so it outlives each view created between onCreateView and
     * onDestroyView.
     */
    private lateinit var viewModel: SupMainViewModel
    /**
     * Non-null only between onCreateView and onDestroyView, so the fragment holds no destroyed
     * view tree.
     */
    private var binding: SupMainBinding? = null
    
    /**
     * Throws if read while no view exists, for example after onDestroyView.
     */
    private val requireBinding get() = binding!!

    private fun onNavigationClick(view: View) {
        activity?.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[SupMainViewModel::class.java]
    }

    /**
     * Rebuilt in every onCreateView, and its click callback turns the tapped chat's id into
     * navigation arguments.
     */
    private lateinit var adapter: FastChatAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = SupMainBinding.inflate(inflater, container, false)

        adapter = FastChatAdapter { chat ->
            val action = MainFragmentDirections.actionToSecondFragment(chatId = chat.id)
            findNavController().navigate(action)
        }
        val layoutManager = LinearLayoutManager(requireContext())
        requireBinding.recyclerView.apply {
            this.layoutManager = layoutManager
            this.adapter = this@SupMainFragment.adapter
        }

        requireBinding.toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Lives on the fragment, not the view, so recreating the view does not reset it: only the
     * first empty list in the fragment's lifetime navigates.
     */
    private var firstLoad = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The UI state collector keeps the binding that exists at this point
        val viewBinding = requireBinding
        // Collection starts once the view lifecycle reaches CREATED, keeps running while the view
        // is stopped, and is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            run {
                launch {
                    viewModel.uiState.collect { state ->
                        when {
                            // Loading is checked first, so a state that is loading and also
                            // carries a message shows only the progress bar.
                            state.isLoading -> {
                                viewBinding.errorText.visibility = View.GONE
                                viewBinding.progressBar.visibility = View.VISIBLE
                                viewBinding.recyclerView.visibility = View.GONE
                            }

                            state.errorMessage != null -> {
                                viewBinding.errorText.text = state.errorMessage
                                viewBinding.errorText.visibility = View.VISIBLE
                                viewBinding.progressBar.visibility = View.GONE
                                viewBinding.recyclerView.visibility = View.GONE
                            }

                            else -> {
                                // The message is null in this branch, so this clears the hidden
                                // text.
                                viewBinding.errorText.text = state.errorMessage
                                viewBinding.errorText.visibility = View.GONE
                                viewBinding.progressBar.visibility = View.GONE
                                viewBinding.recyclerView.visibility = View.VISIBLE
                            }
                        }
                    }
                }
                launch {
                    viewModel.chats.collect { chats ->
                        // The first empty list opens the next screen, a later one closes the activity
                        if (chats.isEmpty()) {
                            if (firstLoad) {
                                // Navigates by action id with no arguments bundle, unlike a chat
                                // tap, which passes a chatId.
                                findNavController().navigate(R.id.action_to_second_fragment)
                                firstLoad = false
                            } else {
                                activity?.finish()
                            }
                        }
                        // The list is submitted even when empty and after navigating, so the
                        // adapter always reflects the latest emission.
                        adapter.differ.submitList(chats)
                    }
                }
                launch {
                    viewModel.chatState.collect { chatState ->
                        binding!!.retryButton.setOnClickListener {
                            // A null canCreate takes the snackbar branch, the same as false.
                            if (chatState.canCreate == true) {
                                findNavController().navigate(R.id.action_to_second_fragment)
                            } else {
                                try {
                                    val snackbar = Snackbar.make(
                                        view,
                                        R.string.sup_cannot_create,
                                        Snackbar.LENGTH_LONG
                                    )
                                    // Raises the snackbar text's line limit to five so a long
                                    // message can wrap instead of being cut short.
                                    snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).maxLines = 5
                                    snackbar.show()
                                } catch (e: Exception) {
                                    // Failures while showing the snackbar are ignored
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
