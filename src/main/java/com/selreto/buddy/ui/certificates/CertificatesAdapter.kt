/*
 * Shows one certificate list as cards in a RecyclerView, with each adapter fixed to a single
 * CertItemType. Rows arrive through submitList and are diffed by CertificateListDiffCallback. Each
 * ViewHolder binds a row by setting its name, rendering its HTML details and choosing which
 * buttons to show from the type and the row's flags. Button clicks go to the optional
 * AdapterListener with the row's ID.
 */
package com.selreto.buddy.ui.certificates

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.selreto.buddy.R
import com.selreto.buddy.databinding.CardCertItemBinding

class CertificatesAdapter(
    private val itemType: CertificatesActivityViewModel.CertItemType,
    private val adapterListener: AdapterListener?
) : ListAdapter<CertificatesActivityViewModel.CertificateListItem,
        CertificatesAdapter.ViewHolder>(CertificateListDiffCallback()) {

    /**
     * Each callback receives the ID of the row shown when the button was tapped; onRemove also
     * gets the adapter's type, so one listener can serve all three lists.
     */
    interface AdapterListener {
        fun onRemove(type: CertificatesActivityViewModel.CertItemType, id: String)
        fun onClone(ee_cert_id: String)
        fun onRenew(ee_cert_id: String)
        fun onExport(csr_id: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: CardCertItemBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context), R.layout.card_cert_item,
            parent, false)
        return ViewHolder(
            binding,
            itemType,
            adapterListener
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    /**
     * ListAdapter ignores a submit of the list instance it already holds. Copying into a new
     * ArrayList makes the diff run even when the caller passes back a list changed in place; null
     * clears the list.
     */
    override fun submitList(list: List<CertificatesActivityViewModel.CertificateListItem>?) {
        super.submitList(list?.let { ArrayList(it) })
    }

    class ViewHolder (
        val binding: CardCertItemBinding,
        private val itemType: CertificatesActivityViewModel.CertItemType,
        private val adapterListener: AdapterListener?
    ) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        private val nameText: TextView = binding.textCertItemName
        private val detailsWeb: WebView = binding.webCertItemDetails
        private val removeButton: Button = binding.buttonCertItemRemove
        private val cloneButton: Button = binding.buttonCertItemClone
        private val renewButton: Button = binding.buttonCertItemRenew
        private val exportButton: Button = binding.buttonCertItemExport
        private val csrProgress: ProgressBar = binding.progressCsrBusy

        /**
         * Set on every bind and read in onClick, so a click reports the row currently shown in
         * this recycled holder.
         */
        private lateinit var id: String

        /**
         * One listener handles all four buttons and tells them apart by view ID in onClick.
         */
        init {
            removeButton.setOnClickListener(this)
            cloneButton.setOnClickListener(this)
            renewButton.setOnClickListener(this)
            exportButton.setOnClickListener(this)
        }

        fun bind(cert_item: CertificatesActivityViewModel.CertificateListItem) {
            binding.certificateListItem = cert_item
            id = cert_item.ID
            nameText.text = cert_item.Name
            // Info is rendered as HTML with no base URL; the transparent background lets the card
            // show through.
            detailsWeb.loadDataWithBaseURL(null,
                cert_item.Info, "text/html", "utf-8", null)
            detailsWeb.setBackgroundColor(Color.TRANSPARENT)
            // Reset state left over from a previously bound item
            removeButton.visibility = View.VISIBLE
            removeButton.isEnabled = true
            exportButton.visibility = View.VISIBLE
            exportButton.isEnabled = true
            // A valid CA that has issued end-entity certificates loses its remove button. An
            // expired CA with EEs, or a valid CA with none, keeps it.
            if (itemType == CertificatesActivityViewModel.CertItemType.CACertificate) {
                if (cert_item.HasEEs && cert_item.Valid) {
                    removeButton.visibility = View.GONE
                    removeButton.isEnabled = false
                }
            }

            // Clone and renew need no reset above because a holder's itemType never changes, so an
            // EE holder never reaches this branch.
            if (itemType != CertificatesActivityViewModel.CertItemType.EECertificate) {
                cloneButton.visibility = View.GONE
                cloneButton.isEnabled = false
                renewButton.visibility = View.GONE
                renewButton.isEnabled = false
            }
            // The progress bar is shown only for a CSR row without a key pair, which then has
            // neither a remove nor an export button.
            csrProgress.visibility = View.GONE
            if (itemType != CertificatesActivityViewModel.CertItemType.CSR) {
                exportButton.visibility = View.GONE
                exportButton.isEnabled = false
            } else {
                if (!cert_item.Exportable) {
                    removeButton.visibility = View.GONE
                    removeButton.isEnabled = false
                    exportButton.visibility = View.GONE
                    exportButton.isEnabled = false
                    csrProgress.visibility = View.VISIBLE
                }
            }
        }

        override fun onClick(v: View?) {
            // NO_POSITION means the row was removed or the adapter is mid-update, so the click is
            // dropped.
            val index = bindingAdapterPosition
            if(index != RecyclerView.NO_POSITION) {
                when(v?.id) {
                    R.id.button_cert_item_remove -> {
                        adapterListener?.onRemove(itemType, id)
                    }
                    R.id.button_cert_item_clone -> {
                        adapterListener?.onClone(id)
                    }
                    R.id.button_cert_item_renew -> {
                        adapterListener?.onRenew(id)
                    }
                    R.id.button_cert_item_export -> {
                        adapterListener?.onExport(id)
                    }
                }
            }
        }
    }

    class CertificateListDiffCallback : DiffUtil.ItemCallback<CertificatesActivityViewModel.CertificateListItem>() {
        /**
         * Rows are matched by Name, so a display-name change is treated as a removal plus an
         * insertion.
         */
        override fun areItemsTheSame(oldItem: CertificatesActivityViewModel.CertificateListItem,
                                     newItem: CertificatesActivityViewModel.CertificateListItem): Boolean {
            return oldItem.Name == newItem.Name
        }

        /**
         * Compares all six fields; for example, a row whose Valid flips to false keeps its Name
         * and is rebound in place.
         */
        override fun areContentsTheSame(oldItem: CertificatesActivityViewModel.CertificateListItem,
                                        newItem: CertificatesActivityViewModel.CertificateListItem): Boolean {
            return oldItem == newItem
        }
    }
}
