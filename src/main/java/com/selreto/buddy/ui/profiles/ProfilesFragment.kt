package com.selreto.buddy.ui.profiles

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.selreto.buddy.databinding.FragmentProfilesBinding
import com.selreto.buddy.ui.MainActivityProfilesViewModel

class ProfilesFragment : Fragment() {
    private val model: MainActivityProfilesViewModel
        by activityViewModels()
    private lateinit var adapter: ProfilesAdapter

    /**
     * Set in onAttach, which runs before onViewCreated, so the adapter receives the host. Clearing
     * it in onDetach does not clear the copy already held by the adapter.
     */
    private var listener: ProfilesAdapter.AdapterListener? = null

    private var _binding: FragmentProfilesBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; using it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = FragmentProfilesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        binding.recyclerViewProfiles.layoutManager = layoutManager
        adapter = ProfilesAdapter(listener)
        binding.recyclerViewProfiles.adapter = adapter

        // Observe the live data from the ViewModel, when the onChanged() function is
        // called we submit the provided list, that will let the adapter calculate
        // the difference between the current list and the new one, and schedule
        // and update to the RecyclerView as needed.
        model.profiles.observe(viewLifecycleOwner) { profiles ->
            adapter.submitList(profiles)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement AdapterListener, so a missing implementation fails at
        // attach time rather than silently dropping clicks.
        if (context is ProfilesAdapter.AdapterListener) {
            // If the context implements the correct interface we save it in a variable
            // called listener.
            listener = context
        } else {
            // If the context does not implement this interface we throw an exception
            // with instructions on how to fix the problem.
            throw RuntimeException("$context must implement ProfilesAdapter.AdapterListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume; results arrive through the profiles observer.
        model.update()
    }

    companion object {
        @JvmStatic
        fun newInstance() = ProfilesFragment()
    }
}
