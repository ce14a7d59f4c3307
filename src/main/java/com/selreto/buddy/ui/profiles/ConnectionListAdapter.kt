/*
 * Shows ConnectionItemViewModel rows in a RecyclerView through the listitem_check layout. Each
 * item is handed to the row binding, so the row then follows the item's own property
 * notifications. List updates are diffed by matching rows on their toString text and detecting
 * content changes with equals.
 */
package com.selreto.buddy.ui.profiles

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.selreto.buddy.R
import com.selreto.buddy.databinding.ListitemCheckBinding

class ConnectionListAdapter() : ListAdapter<ConnectionItemViewModel, ConnectionListAdapter.ViewHolder>(ConnectionItemDiffCallback()) {
    override fun onCreateViewHolder(parent: ViewGroup, view_type: Int): ViewHolder {
        val binding: ListitemCheckBinding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.context),
                R.layout.listitem_check,
                parent,
                false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Wraps the list in a new ArrayList, because ListAdapter ignores a submit of the same list
     * instance. Without this, a caller that mutates its list and submits it again would see no
     * update. Null clears the list.
     */
    override fun submitList(list: List<ConnectionItemViewModel>?) {
        super.submitList(
                if (list == null) null
                else ArrayList(list)
        )
    }

    class ViewHolder(val binding: ListitemCheckBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ConnectionItemViewModel) {
            // Once assigned, the binding observes the item, so later status or error changes
            // update this row without a new bind.
            binding.connectionItemViewModel = item
        }
    }

    class ConnectionItemDiffCallback : DiffUtil.ItemCallback<ConnectionItemViewModel>() {
        override fun areItemsTheSame(oldItem: ConnectionItemViewModel, newItem: ConnectionItemViewModel): Boolean {
            // Rows match on address, port and protocol as rendered by toString. Two items that
            // differ only in status, time or errors count as the same row with changed content.
            return oldItem.toString() == newItem.toString()
        }

        override fun areContentsTheSame(oldItem: ConnectionItemViewModel, newItem: ConnectionItemViewModel): Boolean {
            return oldItem == newItem
        }
    }
}
