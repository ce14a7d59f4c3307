/*
 * Shows one log as HTML in a WebView and keeps it current while the screen is in front. onCreate
 * resolves the log from the intent extras and renders it once. The log is either the application
 * log or a profile's log found through its certificate. onResume starts a main-thread Handler task
 * that re-renders every second, and onPause and onSaveInstanceState cancel it. The extended flag
 * from the menu decides how showLog formats the text and survives recreation, while the export
 * item shares the plain-text log through a chooser.
 */
package com.selreto.buddy.ui.logs

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ActivityLogViewBinding
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.datasets.logs.Log
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.datasets.profiles.exportInfo
import com.selreto.buddy.ui.BuddyAppCompatActivity

class LogViewActivity : BuddyAppCompatActivity() {
    private lateinit var binding: ActivityLogViewBinding

    /**
     * Stays null for the application log; for profile logs it keys both the certificate lookup and
     * the export header.
     */
    private var certID: String? = null
    private var profile: Profile? = null
    private var isAppLog = false
    private var log: Log? = null
    /**
     * Passed to showLog on every render; toggled from the menu and restored from saved state.
     */
    private var extended = false
    private var activityTitle = ""

    private val updateTimer = Handler(Looper.getMainLooper())
    /**
     * Each run re-renders the whole log and schedules itself one second later, so one posted
     * instance keeps polling until it is removed from updateTimer.
     */
    private val updateTimerTask: Runnable = object : Runnable {
        override fun run() {
            binding.webLogView.loadDataWithBaseURL(null, log!!.showLog(extended), "text/html", "utf-8", null)
            binding.webLogView.setBackgroundColor(Color.TRANSPARENT)
            updateTimer.postAtTime(this, SystemClock.uptimeMillis() + 1000)
        }
    }

    companion object {
        const val ARGS_LOG_CERT_ID = "log_cert_id"
        const val ARGS_LOG_PROFILE_ID = "log_profile_id"
        private const val ARGS_EXTENDED = "log_extended"

        @JvmStatic
        fun newInstance(ctx: Context, cert_id: String?, profile_id: String): Intent {
            val intent = Intent(ctx, LogViewActivity::class.java)
            intent.putExtra(ARGS_LOG_CERT_ID, cert_id)
            intent.putExtra(ARGS_LOG_PROFILE_ID, profile_id)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLogViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        var profile_id: String? = null

        intent.extras?.run {
            certID = getString(ARGS_LOG_CERT_ID)
            profile_id = getString(ARGS_LOG_PROFILE_ID)
        }
        // A missing profile ID extra is treated as a programming error rather than closing the
        // screen.
        if (profile_id == null) throw IllegalArgumentException("Empty log profile ID")
        // This is the same ID LogsActivity gives its application log entry, so no certificate is
        // needed for it.
        if (profile_id == "app_log") {
            log = ApplicationLog.log
            isAppLog = true
            activityTitle = getString(R.string.log_view_title_app_log)
        } else {
            // A profile is looked up through its certificate ID. If either is unknown, the screen
            // closes at once, so the activity never continues with a null log.
            profile = EECertificates.get(certID)?.getProfile(profile_id!!)
            if (profile == null) {
                finish()
                return
            }
            log = profile!!.log
            // The title reads as the log-view title, a colon, then the profile's toString(true)
            // text.
            activityTitle = String.format("%s: %s", getString(R.string.title_activity_log_view),
                profile!!.toString(true))
        }

        // Restored before initViews so the first render already uses the saved mode.
        if (savedInstanceState != null) { // Restore saved instance state
            // extended mode
            extended = savedInstanceState.getBoolean(ARGS_EXTENDED, false)
        }

        initViews()
        initListeners()

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.title = activityTitle
        }
    }

    private fun initViews() {
        // Shrinks the WebView text to 80 percent of its default size.
        binding.webLogView.settings.textZoom = 80
        binding.webLogView.loadDataWithBaseURL(null, log!!.showLog(extended), "text/html", "utf-8", null)
        binding.webLogView.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun initListeners() {
        // Must run before onCreate reads supportActionBar, otherwise the up button and title would
        // have no action bar to go on.
        setSupportActionBar(binding.toolbarLogView)
    }

    override fun onResume() {
        super.onResume()
        // Removing first leaves only one pending instance of the task, so repeated resumes never
        // stack extra refresh loops.
        updateTimer.removeCallbacks(updateTimerTask)
	    updateTimer.postDelayed(updateTimerTask, 1000)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_log_view, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Keeps the checkbox in step with extended, including after a restore.
        menu.findItem(R.id.log_view_extended).isChecked = extended
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                updateTimer.removeCallbacks(updateTimerTask)
                finish()
                return true
            }
            R.id.log_view_extended -> {
                // The new mode is the opposite of the checkmark as it was shown when tapped.
                extended = !item.isChecked
                item.isChecked = extended
                // Re-renders at once instead of waiting up to a second for the next timer tick.
                binding.webLogView.loadDataWithBaseURL(null, log!!.showLog(extended), "text/html", "utf-8", null)
                binding.webLogView.setBackgroundColor(Color.TRANSPARENT)
                return true
            }
            R.id.log_view_export -> {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    // For example the app name, " - ", then the title built in onCreate.
                    putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} - $activityTitle")

                    // Profile logs get the exportInfo header for their certificate and profile,
                    // separated from the log body by CRLF; the application log is exported alone.
                    if (!isAppLog) {
                        putExtra(Intent.EXTRA_TEXT,
                                exportInfo(certID!!, profile!!.id) + "\r\n" + log!!.exportLog())
                    } else {
                        putExtra(Intent.EXTRA_TEXT, log!!.exportLog())
                    }
                }
                startActivity(Intent.createChooser(sendIntent, "Share log with:"))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        updateTimer.removeCallbacks(updateTimerTask)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save instance state
        outState.putBoolean(ARGS_EXTENDED, extended)
        updateTimer.removeCallbacks(updateTimerTask)
    }
}
