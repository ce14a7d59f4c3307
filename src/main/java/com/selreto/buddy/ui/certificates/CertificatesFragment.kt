/*
 * Shows the certificate items of a single type in a list and offers an add button. The type
 * arrives as an enum ordinal in the arguments bundle. Item data comes from LiveData on a view
 * model shared with the host activity. Adapter callbacks and add requests go to the host activity,
 * which must implement FragmentListener. Each resume asks the model to refresh, and the observers
 * then push new lists to the adapter and recompute the button's visibility.
 */
package com.selreto.buddy.ui.certificates

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.selreto.buddy.databinding.FragmentCertItemsBinding

/**
 * A fragment representing a list of Items.
 */
class CertificatesFragment : Fragment(), View.OnClickListener {
    private var _binding: FragmentCertItemsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; using it outside that span throws from
     * the !! assertion.
     */
    private val binding get() = _binding!!
    /**
     * Scoped to the activity, so sibling fragments see the same LiveData lists.
     */
    private val model : CertificatesActivityViewModel by activityViewModels()
    private lateinit var type: CertificatesActivityViewModel.CertItemType
    private lateinit var adapter : CertificatesAdapter
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null while the view exists.
     */
    private var listener: FragmentListener? = null

    interface FragmentListener : CertificatesAdapter.AdapterListener {
        fun onAdd(type: CertificatesActivityViewModel.CertItemType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val types = CertificatesActivityViewModel.CertItemType.values()
        // Without arguments this falls back to the first enum constant, and the stored ordinal
        // must match the order of values().
        type = types[arguments?.getInt(ARG_CERT_ITEM_TYPE) ?: 0]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = FragmentCertItemsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = activity

        binding.recyclerViewCertItems.layoutManager = LinearLayoutManager(context)
        // onAttach runs before this, so the adapter gets the host listener rather than null.
        adapter = CertificatesAdapter(type, listener)
        binding.recyclerViewCertItems.adapter = adapter
        binding.buttonCertAdd.setOnClickListener(this)

        when (type) {
            CertificatesActivityViewModel.CertItemType.CACertificate -> {
                model.caCertificates.observe(viewLifecycleOwner, { certs ->
                    adapter.submitList(certs)
                    // CA certificates can be added only while none exist.
                    binding.buttonCertAdd.visibility = if (certs.isEmpty())
                        View.VISIBLE else View.GONE
                })
            }
            CertificatesActivityViewModel.CertItemType.EECertificate -> {
                model.eeCertificates.observe(viewLifecycleOwner, { certs ->
                    adapter.submitList(certs)
                    // A null CA list counts as empty, so the button stays hidden until CA data has
                    // loaded with at least one entry.
                    binding.buttonCertAdd.visibility = if (certs.isEmpty() &&
                        model.caCertificates.value?.isNotEmpty() == true)
                        View.VISIBLE else View.GONE
                })
                // Recomputes the button when the CA list changes, because the EE observer alone
                // would miss it; for example, the first CA arriving while the EE list is empty
                // shows the button.
                model.caCertificates.observe(viewLifecycleOwner, { certs ->
                    binding.buttonCertAdd.visibility = if (certs.isNotEmpty() &&
                        model.eeCertificates.value?.isEmpty() == true)
                        View.VISIBLE else View.GONE
                })
            }
            CertificatesActivityViewModel.CertItemType.CSR -> {
                model.csrs.observe(viewLifecycleOwner, { certs ->
                    adapter.submitList(certs)
                    binding.buttonCertAdd.visibility = if (certs.isEmpty() &&
                        model.caCertificates.value?.isNotEmpty() == true)
                        View.VISIBLE else View.GONE
                })
                // Mirrors the EE case, so the button depends on both the CSR list and the CA list.
                model.caCertificates.observe(viewLifecycleOwner, { certs ->
                    binding.buttonCertAdd.visibility = if (certs.isNotEmpty() &&
                        model.csrs.value?.isEmpty() == true)
                        View.VISIBLE else View.GONE
                })
            }
            else -> {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is no longer referenced.
        _binding = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement FragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // Fresh data reaches the UI only through the observers registered in onViewCreated.
        model.update()
    }

    override fun onClick(view: View) {
        // Passes this fragment's item type so the host knows which kind of item to add.
        listener?.onAdd(type)
    }

    companion object {
        private const val ARG_CERT_ITEM_TYPE = "cert_item_type"

        @JvmStatic
        fun newInstance(type: CertificatesActivityViewModel.CertItemType) =
            CertificatesFragment().apply {
                arguments = Bundle().apply {
                    // Decoded back into a CertItemType in onCreate.
                    putInt(ARG_CERT_ITEM_TYPE, type.ordinal)
                }
            }
    }
}
