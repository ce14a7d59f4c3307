/*
 * Flattens grouped data into a single RecyclerView list of header and item rows and passes it to
 * ListAdapter. Each submission is built on a single-threaded coroutine dispatcher, and every row
 * gets a listId from the shared itemIndex counter. GroupListDiffCallback matches rows by that
 * listId and compares their contents by data-class equality. getItemViewType, onCreateViewHolder
 * and onBindViewHolder then route each row to a header holder or to the item holder built by the
 * subclass.
 */
package com.selreto.buddy.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.selreto.buddy.R
import com.selreto.buddy.databinding.ListHeaderBinding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base adapter class to separate list items into groups, each with a header
 *  List<T>.groupAdapter.submitSections(map<String,List<T>>) - map key is header text
 *      - {"A": list_each_with_A, "M": list_each_with_M}
 *  List<T>.groupAdapter.submitListNoHeader(List<T>)
 */
abstract class GroupAdapter<T> :  ListAdapter<GroupAdapter.ListItem<T>, RecyclerView.ViewHolder>(GroupListDiffCallback<T>()) {
    // One submission at a time, so itemIndex is never raced and lists reach submitList in the
    // order they were submitted.
    private val adapterScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))
    /**
     * Running counter for listId values, incremented only inside adapterScope coroutines in this
     * class; it is never reset here, so it keeps counting across submissions.
     */
    internal var itemIndex = 0

    companion object {
        const val LIST_VIEW_TYPE_HEADER = 0
        const val LIST_VIEW_TYPE_ITEM = 1
    }

    //region *** response to groups ***
    fun submitSections(sections: Map<String, List<T>>) {
        // Building the list runs off the main thread; only the final submitList call switches
        // back.
        adapterScope.launch {
            val list = mutableListOf<ListItem<T>>()
            sections.forEach { entry ->
                val itemsCount = entry.value.count()
                // Example: with itemIndex at 0 and sections {"A": [a1, a2], "M": [m1]}, this
                // yields Header("A",2,0), Item(a1,1), Item(a2,2), Header("M",1,3), Item(m1,4),
                // leaving itemIndex at 5. Section order follows the map's iteration order.
                list.add(ListItem.Header(entry.key, itemsCount, itemIndex++))
                list.addAll(entry.value.map { listItem ->
                    ListItem.Item(listItem, itemIndex++)
                })
            }
            // ListAdapter.submitList is called on the main thread, so the finished list is handed
            // over there.
            withContext(Dispatchers.Main) {
                submitList(list)
            }
        }
    }

    fun submitListNoHeader(list: List<T>) {
        adapterScope.launch {
            val items = mutableListOf<ListItem<T>>()
            // An empty title makes HeaderViewHolder.bind hide this header, but the list keeps the
            // same header-first shape as a sectioned submission.
            items.add(ListItem.Header("", list.count(), itemIndex++))
            items.addAll(list.map { listItem ->
                ListItem.Item(listItem, itemIndex++)
            })
            withContext(Dispatchers.Main) {
                submitList(items)
            }
        }
    }
    //endregion

    //region *** recycler view overrides ***
    override fun getItemViewType(position: Int): Int {
        // No else branch is needed because ListItem is sealed with exactly these two subclasses.
        return when (getItem(position)) {
            is ListItem.Header<*> -> LIST_VIEW_TYPE_HEADER
            is ListItem.Item<*> -> LIST_VIEW_TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // The cast matches the holder, because onCreateViewHolder chose the holder type from
            // getItemViewType for this same position.
            val item = getItem(position) as ListItem.Header<T>
            holder.bind(item)
        } else if (holder is ItemViewHolder<*>) {
            val item = getItem(position) as ListItem.Item<T>
            holder.bind(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, view_type: Int): RecyclerView.ViewHolder {
        return when (view_type) {
            LIST_VIEW_TYPE_HEADER -> HeaderViewHolder.from(parent)
            // Item holders come from the subclass, so it decides the item layout and binding.
            LIST_VIEW_TYPE_ITEM -> buildItemViewHolder(parent)

            else -> throw ClassCastException("Unknown viewType $view_type")
        }
    }
    //endregion

    /**
     * called when a new view is rquired
     */
    abstract fun buildItemViewHolder(parent: ViewGroup): ItemViewHolder<T>

    //region *** viewholders ***
    private class HeaderViewHolder(val binding: ListHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        val layoutListHeader: LinearLayout = binding.layoutListHeader
        val textViewTitle: TextView = binding.textListHeader

        fun bind(item: ListItem.Header<*>) {
            binding.headerItem = item
            textViewTitle.text = item.Title
            // hide header if title not set or there are no items
            when (item.ItemCount == 0 || item.Title.isBlank()) {
                true -> layoutListHeader.visibility = View.GONE
                else -> layoutListHeader.visibility = View.VISIBLE
            }
        }

        companion object {
            fun from(parent: ViewGroup): HeaderViewHolder {
                return HeaderViewHolder(
                    DataBindingUtil.inflate(
                        LayoutInflater.from(parent.context),
                        R.layout.list_header,
                        parent,
                        false
                    )
                )
            }
        }
    }

    /**
     * Subclasses implement bind to fill their own binding; adapterListener may be null.
     */
    abstract class ItemViewHolder<T>(val binding: ViewDataBinding, val adapterListener: AdapterListener?) : RecyclerView.ViewHolder(binding.root) {
        abstract fun bind(item: ListItem.Item<*>)
    }
    //endregion

//region *** list item and diff callback ***
    /** list item model
     * - title - show header title
     * - itemCount - hide header when count == 0
     * - listId - used for diffing list values
     * */
    sealed class ListItem<T> {
        abstract val listId: Int

        /**
         * As a data class, a Header's equality covers Title, ItemCount and listId, which is what
         * areContentsTheSame relies on.
         */
        data class Header<T>(val Title: String, val ItemCount: Int = 0, override val listId: Int) : ListItem<T>()
        data class Item<T>(val item: T, override val listId: Int) : ListItem<T>()
    }

    class GroupListDiffCallback<T> : DiffUtil.ItemCallback<ListItem<T>>() {
        override fun areItemsTheSame(oldItem: ListItem<T>, newItem: ListItem<T>): Boolean {
            // Rows are matched by listId alone, so two rows that share an id count as the same
            // item even if their type differs.
            return oldItem.listId == newItem.listId
        }

        override fun areContentsTheSame(oldItem: ListItem<T>, newItem: ListItem<T>): Boolean {
            // Uses data-class equals, so Item rows also depend on T's own equals implementation.
            return oldItem == newItem
        }
    }
    //endregion

    /** listener passed to item view holders **/
    interface AdapterListener
}
