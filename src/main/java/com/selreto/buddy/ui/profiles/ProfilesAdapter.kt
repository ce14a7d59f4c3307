/*
 * Shows profile items as cards in a RecyclerView and diffs each submitted list against the
 * previous one so that only changed cards are rebound. Each ViewHolder caches its widget
 * references once and registers itself as the click handler for five views. It stores the bound
 * item's certificate and profile IDs and passes them to an optional listener when the text area or
 * the check, default or edit button is tapped. The more button expands or collapses the details
 * section inside the card without calling the listener. The ID fields are lateinit and are set
 * only in bind.
 */
package com.selreto.buddy.ui.profiles

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selreto.buddy.R
import com.selreto.buddy.databinding.CardProfileBinding
import com.selreto.buddy.pki.CertificateValidation
import com.selreto.buddy.ui.MainActivityProfilesViewModel

class ProfilesAdapter(
    private val adapterListener: AdapterListener?
) :
    ListAdapter<MainActivityProfilesViewModel.ProfileListItem, ProfilesAdapter.ViewHolder>(
        ProfilesListDiffCallback()
    ) {
    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself, and hands
     * every holder the same listener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, view_type: Int): ViewHolder {
        val binding: CardProfileBinding =
            DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.card_profile, parent, false)
        return ViewHolder(
            binding,
            adapterListener
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Submits a copy of the provided list, so that later changes to the caller's list
     * do not affect the list held by the adapter.
     */
    override fun submitList(list: List<MainActivityProfilesViewModel.ProfileListItem>?) = super.submitList(list?.let { ArrayList(it) })

    /**
     * A Diff callback to tell the RecyclerView what items are new, and what changed and what was removed.
     * This uses [MainActivityProfilesViewModel.ProfileListItem.iD] field as the unique identifier of the items in the list.
     */
    class ProfilesListDiffCallback : DiffUtil.ItemCallback<MainActivityProfilesViewModel.ProfileListItem>() {
        override fun areItemsTheSame(
            oldItem: MainActivityProfilesViewModel.ProfileListItem,
            newItem: MainActivityProfilesViewModel.ProfileListItem
        ): Boolean {
            // Equal IDs make DiffUtil treat the two items as the same profile, so the card is
            // moved or updated in place rather than removed and inserted.
            return oldItem.ID == newItem.ID
        }

        override fun areContentsTheSame(
            oldItem: MainActivityProfilesViewModel.ProfileListItem,
            newItem: MainActivityProfilesViewModel.ProfileListItem
        ): Boolean {
            // This relies on ProfileListItem's equals, and a false result for the same ID rebinds
            // that card.
            return oldItem == newItem
        }
    }

    class ViewHolder(
        val binding: CardProfileBinding,
        private val adapterListener: AdapterListener?
    ) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {

        private val nameText = binding.textProfileName
        private val infoText = binding.textProfileInfo
        private val statusText = binding.textProfileStatus
        /**
         * Captures the layout's original colour state list before any bind, so bind can restore it
         * after an expired item has set the error colour.
         */
        private val statusTextColors = statusText.textColors
        private val moreLayout = binding.layoutProfileMore
        private val moreButton = binding.buttonProfileMore
        private val detailsWeb = binding.webProfileDetails
        private val defaultButton = binding.buttonProfileDefault
        private val editButton = binding.buttonProfileEdit

        /**
         * Overwritten on every bind, so a click reports the item this holder currently shows.
         */
        private lateinit var certID: String
        private lateinit var profileID: String

        /**
         * A single handler serves all five views, and onClick tells them apart by view ID.
         */
        init {
            binding.layoutProfileText.setOnClickListener(this)
            binding.buttonProfileCheck.setOnClickListener(this)
            binding.buttonProfileMore.setOnClickListener(this)
            binding.buttonProfileDefault.setOnClickListener(this)
            binding.buttonProfileEdit.setOnClickListener(this)
        }

        /**
         * This function binds the item details to the widgets in the ViewHolder,
         * it collapses the details layout, loads the details into the webView and
         * updates the name, system cert and status text views.
         */
        internal fun bind(item: MainActivityProfilesViewModel.ProfileListItem) {
            binding.profileListItem = item
            profileID = item.ID
            certID = item.CertID
            nameText.text = item.Name
            infoText.text = item.SystemCert
            // Holders are recycled, so the collapsed state and the button rotation are reset here.
            moreLayout.visibility = View.GONE
            moreButton.animate().rotation(0f).start()
            detailsWeb.loadDataWithBaseURL(null, item.Info, "text/html", "utf-8", null)
            // Runs after loading, so the card behind the details view shows through.
            detailsWeb.setBackgroundColor(Color.TRANSPARENT)

            // Restores the default colour first, otherwise a holder reused after showing an
            // expired item would keep the error colour.
            statusText.setTextColor(statusTextColors)
            // Expiry takes precedence, so an expired default profile shows the expired text in the
            // error colour, not the default prompt.
            if (item.CertExpiry == CertificateValidation.ExpiryType.Expired) {
                statusText.setText(R.string.prof_cert_expired)
                statusText.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorTextError))
            } else if (item.isDefault) {
                statusText.setText(R.string.prof_tap_to_connect_default)
            } else {
                statusText.setText(R.string.prof_tap_to_connect)
            }

            // Both branches set visibility and enabled state, so a recycled holder never keeps the
            // previous item's edit button state.
            if (item.Remote) {
                editButton.visibility = View.GONE
                editButton.isEnabled = false
            } else {
                editButton.visibility = View.VISIBLE
                editButton.isEnabled = true
            }
        }

        override fun onClick(v: View) {
            // The position is NO_POSITION while the holder is being removed or awaits layout, and
            // taps then are ignored.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION) {
                when (v.id) {
                    R.id.layout_profile_text -> adapterListener?.onConnect(certID, profileID)
                    R.id.button_profile_check -> adapterListener?.onCheck(certID, profileID)
                    R.id.button_profile_default -> adapterListener?.onSetDefault(certID, profileID)
                    R.id.button_profile_edit -> adapterListener?.onEdit(certID, profileID)
                    R.id.button_profile_more -> {
                        // The current visibility decides the toggle, and the button turns 180
                        // degrees while expanded and back to 0 when collapsed.
                        if (moreLayout.visibility == View.VISIBLE) {
                            moreLayout.visibility = View.GONE
                            moreButton.animate().rotation(0f).start()
                        } else {
                            moreLayout.visibility = View.VISIBLE
                            moreButton.animate().rotation(180f).start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Every callback receives the tapped card's certificate ID and profile ID, and with a null
     * listener the taps do nothing.
     */
    interface AdapterListener {
        fun onCheck(cert_id: String, profile_id: String)
        fun onConnect(cert_id: String, profile_id: String)
        fun onSetDefault(cert_id: String, profile_id: String)
        fun onEdit(cert_id: String, profile_id: String)
    }
}
