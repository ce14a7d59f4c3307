/*
 * Feeds the log list into a GroupAdapter, turning each LogItem into a row whose tap reports the
 * log's certificate and profile IDs to the listener. bind stores those IDs on the holder and
 * enables the row only when the log has content. onClick then forwards them through onShowLog.
 */
package com.selreto.buddy.ui.logs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ListitemLogBinding
import com.selreto.buddy.ui.GroupAdapter

class LogsAdapter(private val logsAdapterListener: LogsAdapterListener) :
    GroupAdapter<LogsAdapter.LogItem?>() {

    /**
     * Empty marks a log with nothing to show; LogsActivity passes a null CertID for the
     * application log.
     */
    data class LogItem(
        val Name: String,
        val ProfileID: String,
        val CertID: String?,
        val Empty: Boolean
    )

    interface LogsAdapterListener : GroupAdapter.AdapterListener {
        fun onShowLog(cert_id: String?, profile_id: String)
    }

    override fun buildItemViewHolder(parent: ViewGroup): GroupAdapter.ItemViewHolder<LogItem?> {
        val binding = DataBindingUtil.inflate<ListitemLogBinding>(
            LayoutInflater.from(parent.context),
            R.layout.listitem_log, parent, false
        )
        return ItemViewHolder(binding, logsAdapterListener)
    }

    private class ItemViewHolder(binding: ViewDataBinding, listener: LogsAdapterListener) :
        GroupAdapter.ItemViewHolder<LogItem?>(binding, listener), View.OnClickListener {
        val logLayout: LinearLayout
        val nameText: TextView
        val instText: TextView
        private var certID: String? = null
        private lateinit var profileID: String

        /**
         * Holders are reused, so every bind overwrites the IDs and enabled state left by the
         * previous item.
         */
        override fun bind(item: GroupAdapter.ListItem.Item<*>) {
            (binding as ListitemLogBinding).logItem = item
            certID = (item.item as LogItem).CertID
            profileID = (item.item as LogItem).ProfileID
            logLayout.setOnClickListener(this)
            nameText.text = (item.item as LogItem).Name
            if ((item.item as LogItem).Empty) {
                // A disabled layout does not deliver clicks, so an empty log cannot be opened.
                logLayout.isEnabled = false
                instText.setText(R.string.log_empty)
            } else {
                logLayout.isEnabled = true
                instText.setText(R.string.log_tap_to_view)
            }
        }

        override fun onClick(v: View) {
            // Ignores taps while the holder is not bound to an adapter position, such as during
            // removal.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            when (v.id) {
                R.id.layout_log -> (adapterListener as LogsAdapterListener).onShowLog(certID, profileID)
            }
        }

        /**
         * Caches the row's views once per holder so bind does not look them up again.
         */
        init {
            val binding = binding as ListitemLogBinding
            logLayout = binding.layoutLog
            nameText = binding.textLogName
            instText = binding.textLogInstruction
        }
    }
}
