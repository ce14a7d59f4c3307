/*
 * Adapter for the algorithms list. buildItemViewHolder inflates listitem_algorithm through data
 * binding and wraps it in ItemViewHolder, whose bind fills the name and authentication labels from
 * an AlgorithmItem.
 */
package com.selreto.buddy.ui.algorithms

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ListitemAlgorithmBinding
import com.selreto.buddy.ui.GroupAdapter

class AlgorithmsAdapter : GroupAdapter<AlgorithmsAdapter.AlgorithmItem>() {
    override fun buildItemViewHolder(parent: ViewGroup): GroupAdapter.ItemViewHolder<AlgorithmItem> {
        // attachToRoot is false so that the RecyclerView attaches the row view itself later.
        val binding = DataBindingUtil.inflate<ViewDataBinding>(
            LayoutInflater.from(parent.context),
            R.layout.listitem_algorithm,
            parent,
            false
        )
        return ItemViewHolder(binding)
    }

    data class AlgorithmItem(
        val Name: String,
        val Auth: String
    )

    private class ItemViewHolder(
        binding: ViewDataBinding
    ) : GroupAdapter.ItemViewHolder<AlgorithmsAdapter.AlgorithmItem>(binding, null) {

        private val nameText: TextView = (binding as ListitemAlgorithmBinding).textAlgorithmName
        private val authText: TextView = (binding as ListitemAlgorithmBinding).textAlgorithmAuth

        /**
         * The binding casts hold because every holder is built from listitem_algorithm, but
         * item.item must be an AlgorithmItem or bind throws ClassCastException; Auth is inserted
         * into the alg_label_authentication format string.
         */
        override fun bind(item: ListItem.Item<*>) {
            (binding as ListitemAlgorithmBinding).algorithmItem = item
            nameText.text = (item.item as AlgorithmItem).Name
            authText.text = itemView.context.getString(R.string.alg_label_authentication,(item.item as AlgorithmItem).Auth )

        }
    }
}
