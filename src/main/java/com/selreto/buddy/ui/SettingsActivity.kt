/*
 * Loads app settings from the default SharedPreferences into a view model, shows them through data
 * binding and three spinners (always-on profile, proxy mode, proxy type), and writes them back
 * when the activity pauses. In onCreate, initViews reads the stored values and fills the spinners,
 * then changesSaved is called so the loaded state is the starting point. The spinner listeners and
 * onClick mark the view model as changed. onPause saves only when that flag is set, then clears
 * it.
 */
package com.selreto.buddy.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.preference.PreferenceManager
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ActivitySettingsBinding
import com.selreto.buddy.datasets.profiles.AlwaysOnDefault
import com.selreto.buddy.datasets.profiles.setAlwaysOnDefault
import com.selreto.buddy.utility.SpinnerChangedListener
import com.selreto.buddy.utility.SpinnerListener

class SettingsActivity : BuddyAppCompatNavMenuActivity() {
    private val viewModel: SettingsActivityViewModel by viewModels()

    /**
     * Proxy mode as read from preferences when the screen opened (0 if nothing was stored);
     * onPause uses it to pick the fallback for an incomplete manual proxy.
     */
    private var prevProxyMode: Int = 0

    private lateinit var binding: ActivitySettingsBinding

    companion object {
        /**
         * Preference keys shared by the load and save paths: proxy mode and type are stored as
         * enum ordinals (Int), while address and port are stored as strings.
         */
        const val PREFS_AUTO_UPDATE = "auto_update"

        const val PREFS_FAST_HUNT = "fast_hunt"

        const val PREFS_DISCONNECT_ON_SLEEP = "disconnect_on_sleep"

        const val PREFS_DISCONNECT_ON_MOBILE = "disconnect_on_mobile_data"

        const val PREFS_PROXY_MODE = "proxy_mode"

        const val PREFS_PROXY_TYPE = "proxy_type"

        const val PREFS_PROXY_ADDR = "proxy_addr"

        const val PREFS_PROXY_PORT = "proxy_port"
    }

    /**
     * Generic change marker, used by the proxy type spinner and by onClick.
     */
    private val changeListener = object: SpinnerChangedListener {
        override fun onChanged() {
            viewModel.setChanged()
        }
    }

    /**
     * With an always-on profile (non-empty id) the disconnect-on-sleep and
     * disconnect-on-mobile-data options are forced off before the change is recorded.
     */
    private val alwaysOnChangeListener = object: SpinnerChangedListener {
        override fun onChanged() {
            // A null selection or a null ID counts as the empty id, so it leaves the disconnect
            // options untouched.
            if (((binding.inputSettingsAlwaysOn.selectedItem as SettingsActivityViewModel.AlwaysOnSelectorType?)?.ID ?: "") != "") {
                viewModel.disconnectOnSleep = false
                viewModel.disconnectOnMobileData = false
            }

            viewModel.setAlwaysOnChanged()
        }
    }

    private val proxyModeChangeListener = object: SpinnerChangedListener {
        override fun onChanged() {
            viewModel.setProxyModeChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings)
        // Gives the layout's binding expressions access to the view model; the plain fields set in
        // initViews reach the views through it.
        binding.settingsActivityViewModel = viewModel

        initViews()
        viewModel.changesSaved()
        initListeners()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        val alwaysOnId: String
        val port: String
        var proxyMode = 0
        var proxyType = 0
        // When no preferences object is available, the view model fields keep their own defaults,
        // and mode, type and profile id fall back to 0, 0 and "".
        if (prefs != null) {
            viewModel.autoUpdate = prefs.getBoolean(PREFS_AUTO_UPDATE, false)
            viewModel.fastHunt = prefs.getBoolean(PREFS_FAST_HUNT, true)
            // The profile id is read with a literal key and defaults to "", meaning no always-on
            // profile.
            alwaysOnId = prefs.getString("always_on_profile", "") ?: ""
            viewModel.disconnectOnSleep = prefs.getBoolean(PREFS_DISCONNECT_ON_SLEEP, false)
            viewModel.disconnectOnMobileData = prefs.getBoolean(PREFS_DISCONNECT_ON_MOBILE, false)
            proxyMode = prefs.getInt(PREFS_PROXY_MODE, 0)
            viewModel.proxyAddr = prefs.getString(PREFS_PROXY_ADDR, "") ?: ""
            port = prefs.getString(PREFS_PROXY_PORT, "") ?: ""
            viewModel.proxyPort = port
            proxyType = prefs.getInt(PREFS_PROXY_TYPE, 0)
        } else {
            alwaysOnId = ""
        }

        prevProxyMode = proxyMode

        // Must run before the spinners are built, since the lists and the alwaysOn, proxyMode and
        // proxyType values read below come from the view model.
        viewModel.setupViewModelSpinners(alwaysOnId, proxyMode, proxyType)

        var spinner = binding.inputSettingsAlwaysOn
        val alwaysOnList = viewModel.alwaysOnSelectorList
        // toSet keeps the list's iteration order, so adapter positions follow
        // alwaysOnSelectorList.
        val alwaysOnItems = alwaysOnList.toTypedArray().toSet()
        var selectedIndex = -1
        // Finds the first entry whose ID matches the current always-on selection; if the stored
        // profile is not in the list, selectedIndex stays -1 and position 0 is selected instead.
        for (i in 0 until alwaysOnList.toTypedArray().size) {
            if (alwaysOnList.toTypedArray()[i].ID == viewModel.alwaysOn.value?.ID) {
                selectedIndex = i
                break
            }
        }
        var listener: AdapterView.OnItemSelectedListener = SpinnerListener(viewModel.alwaysOnSelectorList.toTypedArray(), viewModel.alwaysOn, alwaysOnChangeListener)

        val adapter = ArrayAdapter<SettingsActivityViewModel.AlwaysOnSelectorType>(spinner.context, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // An empty profile list leaves the adapter empty and disables the spinner instead of
        // selecting anything.
        if (alwaysOnItems.isEmpty()) {
            spinner.isEnabled = false
        } else {
            adapter.addAll(alwaysOnItems)
            spinner.setSelection((if (selectedIndex >= 0 && selectedIndex < alwaysOnItems.size) selectedIndex else 0))
        }
        // The listener is attached only after the items are added and the initial position is set.
        spinner.onItemSelectedListener = listener
        adapter.notifyDataSetChanged()

        spinner = binding.inputSettingsProxyMode
        // Enum values are in declaration order, so each adapter position equals the ordinal that
        // onPause stores.
        val modeItems = SettingsActivityViewModel.ProxyModeType.values().toSet()
        selectedIndex = -1
        for (i in 0 until SettingsActivityViewModel.ProxyModeType.values().size) {
            if (SettingsActivityViewModel.ProxyModeType.values()[i] == viewModel.proxyMode.value) {
                selectedIndex = i
                break
            }
        }
        listener = SpinnerListener(SettingsActivityViewModel.ProxyModeType.values(), viewModel.proxyMode, proxyModeChangeListener)

        val adapter2 = ArrayAdapter<SettingsActivityViewModel.ProxyModeType>(spinner.context, android.R.layout.simple_spinner_item)
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter2

        if (modeItems.isEmpty()) {
            spinner.isEnabled = false
        } else {
            adapter2.addAll(modeItems)
            spinner.setSelection((if (selectedIndex >= 0 && selectedIndex < modeItems.size) selectedIndex else 0))
        }
        spinner.onItemSelectedListener = listener
        adapter2.notifyDataSetChanged()

        spinner = binding.inputSettingsProxyType
        val typeItems = SettingsActivityViewModel.ProxyTypeType.values().toSet()
        selectedIndex = -1
        for (i in 0 until SettingsActivityViewModel.ProxyTypeType.values().size) {
            if (SettingsActivityViewModel.ProxyTypeType.values()[i] == viewModel.proxyType.value) {
                selectedIndex = i
                break
            }
        }
        // The proxy type spinner uses the plain change marker rather than a mode-specific one.
        listener = SpinnerListener(SettingsActivityViewModel.ProxyTypeType.values(), viewModel.proxyType, changeListener)
        val adapter3 = ArrayAdapter<SettingsActivityViewModel.ProxyTypeType>(spinner.context, android.R.layout.simple_spinner_item)
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter3
        if (typeItems.isEmpty()) {
            spinner.isEnabled = false
        } else {
            adapter3.addAll(typeItems)
            spinner.setSelection((if (selectedIndex >= 0 && selectedIndex < typeItems.size) selectedIndex else 0))
        }
        spinner.onItemSelectedListener = listener
        adapter3.notifyDataSetChanged()
    }

    private fun initListeners() {
        // onCreate calls this before enabling the up button; that call goes through
        // supportActionBar with a safe call, so the toolbar must already be installed.
        setSupportActionBar(binding.toolbarSettings)
    }

    /**
     * Whichever view triggers this handler only marks the settings as changed; the view itself is
     * not inspected.
     */
    fun onClick(view: View) {
        viewModel.setChanged()
    }

    override fun onPause() {
        super.onPause()

        // Without a recorded change, nothing is written and the always-on default is left as it
        // is.
        if (viewModel.changes) {
            // A null selection is saved as ordinal 0.
            var mode = viewModel.proxyMode.value?.ordinal ?: 0
            var addr = viewModel.proxyAddr
            var port = viewModel.proxyPort
            var type = viewModel.proxyType.value?.ordinal ?: 0

            // A manual proxy without address or port is not kept; fall back to mode 1 if it was set before, else 0
            if (mode == 2 && (addr == "" || port == "")) {
                // Example: mode 2 with address filled but port "" and prevProxyMode 1 saves mode
                // 1, empty address and port, and type 0. With prevProxyMode 0 or 2, it saves mode
                // 0.
                mode = if (prevProxyMode == 1) 1 else 0
                addr = ""
                port = ""
                type = 0
            }

            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val editor = prefs.edit()
            editor.putBoolean(PREFS_AUTO_UPDATE, viewModel.autoUpdate)
            editor.putBoolean(PREFS_FAST_HUNT, viewModel.fastHunt)
            editor.putBoolean(PREFS_DISCONNECT_ON_SLEEP, viewModel.disconnectOnSleep)
            editor.putBoolean(PREFS_DISCONNECT_ON_MOBILE, viewModel.disconnectOnMobileData)
            editor.putInt(PREFS_PROXY_MODE, mode)
            editor.putString(PREFS_PROXY_ADDR, addr)
            editor.putString(PREFS_PROXY_PORT, port)
            editor.putInt(PREFS_PROXY_TYPE, type)

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the values are already readable below.
            editor.apply()

            // Set after the settings are written: the default's stored config is built from them.
            // An empty id means no profile, which clears the always-on default rather than storing
            // an empty entry.
            if (viewModel.alwaysOn.value != null && viewModel.alwaysOn.value!!.ID != "") {
                setAlwaysOnDefault(
                    AlwaysOnDefault(
                        viewModel.alwaysOn.value?.CertID,
                        viewModel.alwaysOn.value?.ID
                    )
                )
            } else {
                setAlwaysOnDefault(null)
            }

            // Clears the change flag, so a later pause with no new edits skips the write.
            viewModel.changesSaved()
        }
    }
}
