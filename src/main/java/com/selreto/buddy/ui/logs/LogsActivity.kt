/*
 * Lists the logs the user can open, grouped into an application section followed by a profiles
 * section, and opens LogViewActivity when a row is tapped. initViews builds the section map once
 * at creation and hands it to LogsAdapter. The adapter calls back through onShowLog with the row's
 * certificate and profile IDs.
 */
package com.selreto.buddy.ui.logs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ActivityLogsBinding
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.datasets.profiles.getProfilesSortedList
import com.selreto.buddy.ui.BuddyAppCompatNavMenuActivity
import com.selreto.buddy.ui.logs.LogsAdapter.LogItem

class LogsActivity : BuddyAppCompatNavMenuActivity(), LogsAdapter.LogsAdapterListener {
    private lateinit var binding: ActivityLogsBinding
    private lateinit var adapter: LogsAdapter

    companion object {
        @JvmStatic
        fun newInstance(ctx: Context): Intent {
            return Intent(ctx, LogsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initViews()
        initListeners()

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.title = getString(R.string.title_activity_logs)
        }
    }

    private fun initViews() {
        // Installed before onCreate reads supportActionBar to set the up button and title.
        setSupportActionBar(binding.toolbarLogs)
        val layoutManager = LinearLayoutManager(this)
        binding.recyclerViewLogs.layoutManager = layoutManager
        adapter = LogsAdapter(this)
        binding.recyclerViewLogs.adapter = adapter
        adapter.apply {
            // LinkedHashMap keeps insertion order, so the application section is shown before the
            // profiles section.
            val listItems: MutableMap<String, MutableList<LogItem?>> = LinkedHashMap()

            var groupTitle = getString(R.string.log_section_app)
            var items: MutableList<LogItem?> = ArrayList()
            // The "app_log" ID and null certificate are what LogViewActivity recognises as the
            // application log.
            items.add(LogItem("Application Log", "app_log", null, ApplicationLog.empty))
            listItems[groupTitle] = items

            groupTitle = getString(R.string.log_section_profiles)
            items = ArrayList()
            for (profile in getProfilesSortedList()) {
                items.add(LogItem(
                    profile.toString(),
                    profile.id, profile.certificate?.id, profile.log.empty))
            }
            listItems[groupTitle] = items

            submitSections(listItems)
        }
    }

    override fun onShowLog(cert_id: String?, profile_id: String) {
        val intent = LogViewActivity.newInstance(this, cert_id, profile_id)
        startActivity(intent)
    }

    private fun initListeners() {}
}
