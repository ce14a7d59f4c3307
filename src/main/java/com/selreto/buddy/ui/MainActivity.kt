/*
 * Runs the main screen of a VPN client app. It picks one of three fragments (profile list, live
 * connection or connectivity check) from the connection state held in
 * MainActivityConnectedViewModel. It also turns status, log and byte-count callbacks from
 * VpnStatus into that view model's fields and its list of connection errors. UI refreshes go
 * through a Handler on the main looper, so any caller posts a message and updateUI(false) runs
 * later on the UI thread. The RoadWarriorService is bound in onStart and unbound in onStop, and
 * the VpnStatus listeners are registered in onStart. A connection request from the profile adapter
 * passes through expiry checks and confirmation dialogs to connect(); every teardown ends in
 * onProfileDisconnect.
 */
package com.selreto.buddy.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.provider.DocumentsContract
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.ConnectivityManagerCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.internal.NavigationMenuView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.selreto.buddy.R
import com.selreto.buddy.central_management.CentralManagementWorker
import com.selreto.buddy.central_management.SoftwareDownloadWorker
import com.selreto.buddy.databinding.ActivityMainBinding
import com.selreto.buddy.databinding.NavheaderMainBinding
import com.selreto.buddy.datasets.CACertificates
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.Updates
import com.selreto.buddy.datasets.algorithms.getAlgorithmNameFromLogString
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.datasets.profiles.AlwaysOnDefault
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.datasets.profiles.connect
import com.selreto.buddy.datasets.profiles.disconnect
import com.selreto.buddy.datasets.profiles.launchVpnInstance
import com.selreto.buddy.datasets.profiles.getProfilesSortedList
import com.selreto.buddy.datasets.profiles.setAlwaysOnDefault
import com.selreto.buddy.pki.CertificateValidation
import com.selreto.buddy.ui.MainActivityConnectedViewModel.ConnectionStateType
import com.selreto.buddy.ui.algorithms.AlgorithmsActivity
import com.selreto.buddy.ui.certificates.CertificatesActivity
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel
import com.selreto.buddy.ui.dialogs.ConfirmInputDialog
import com.selreto.buddy.ui.logs.LogsActivity
import com.selreto.buddy.ui.profiles.CheckFragment
import com.selreto.buddy.ui.profiles.ConnectFragment
import com.selreto.buddy.ui.profiles.ConnectionItemViewModel
import com.selreto.buddy.ui.profiles.ProfileEditActivity
import com.selreto.buddy.ui.profiles.ProfilesAdapter
import com.selreto.buddy.ui.profiles.ProfilesFragment
import com.selreto.buddy.utility.copyFileToUri
import com.selreto.buddy.utility.hideFABWithoutAnimation
import com.selreto.buddy.utility.isWifiOn
import com.selreto.buddy.utility.logDateFormat
import com.selreto.buddy.utility.showFAB
import com.selreto.buddy.utility.versionCompare
import com.selreto.roadwarrior.LaunchVPN
import com.selreto.roadwarrior.VpnProfile
import com.selreto.roadwarrior.core.LogItem
import com.selreto.roadwarrior.core.RoadWarriorService
import com.selreto.roadwarrior.core.VpnLaunchHelper
import com.selreto.roadwarrior.core.VpnStatus
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.Date

/**
 * Implements all these listener interfaces so that VpnStatus, the navigation drawer, the profile
 * list, both profile fragments and the confirmation dialog call back into this one activity, which
 * owns every change of connection state.
 */
class MainActivity : BuddyAppCompatActivity(),
    VpnStatus.RemoteListener, VpnStatus.StateListener,
    VpnStatus.LogListener, VpnStatus.ByteCountListener,
    View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener,
    ProfilesAdapter.AdapterListener,
    ConnectFragment.ProfileDisconnectListener,
    CheckFragment.ProfileCheckListener,
    ConfirmInputDialog.ConfirmInputDialogListener
{
    // The ordinals double as request codes for startActivityForResult and are matched in
    // onActivityResult: None is 0, ProfileAdd 1, ProfileEdit 2, VpnStart 3 and UpdateSelector 4.
    // Reordering or inserting entries changes the codes that returning activities are matched
    // against.
    enum class ActivityRequests {
        None,
        ProfileAdd, ProfileEdit,
        VpnStart,
        UpdateSelector
    }

    // Set once the background-data check in annoyTheUser has run with Wi-Fi off. While Wi-Fi is on
    // the check stays pending and runs again on each call.
    private var bgStatusCheckDone : Boolean = false
    lateinit var binding: ActivityMainBinding

    // Non-null only between onServiceConnected and onServiceDisconnected; disconnect() receives it
    // as it stands, so it may receive null.
    private var roadWarriorService : RoadWarriorService? = null

    // Created in onStart; until then updateUI() has no target and does nothing.
    private var updateUIHandler : Handler? = null

    // Tag of the fragment placed in frame_main_fragments. updateUI sets it from the connection
    // state, and it is saved across recreation under ARGS_CURRENT_FRAG_ID.
    private var currentFragmentID : String = FRAG_PROFILES
    internal val connectedViewModel : MainActivityConnectedViewModel by viewModels()
    private val profilesViewModel : MainActivityProfilesViewModel by viewModels()

    companion object {
        private const val FRAG_PROFILES             : String = "profiles"
        private const val FRAG_PROF_CONNECTED       : String = "profiles_connected"
        private const val FRAG_PROF_CHECK           : String = "profiles_check"

        private const val ARGS_CURRENT_FRAG_ID  = "current_frag"

        // Compared with Updates.version in onCreate, and checked to consist only of digits and
        // dots.
        private const val APP_VERSION           : String = "4.2.3"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)


        val view = binding.root
        setContentView(view)

        // On recreation the last fragment tag is restored, and the view model is reloaded only
        // when the connected screen was shown but the in-memory state reads NotConnected. A fresh
        // start always loads the persisted state.
        if (savedInstanceState!=null) {
            currentFragmentID = savedInstanceState.getString(ARGS_CURRENT_FRAG_ID, FRAG_PROFILES )
            if (currentFragmentID == FRAG_PROF_CONNECTED) {
                if (connectedViewModel.connectState.value == ConnectionStateType.NotConnected) {
                    connectedViewModel.load()
                }
            }
        } else {
            connectedViewModel.load()
        }

        initViews()
        initListeners()

        binding.navViewMain.setCheckedItem(R.id.nav_profiles)
        // A stored update whose version compares as not newer than APP_VERSION (a result of zero
        // or less) is cleared through setNoUpdate.
        if (!Updates.isNoUpdate && versionCompare(Updates.version, APP_VERSION) <= 0) {
            Updates.setNoUpdate()
        }
        // A version string with any character other than digits and dots, e.g. "4.2.3-rc", tints
        // the app bar with the error colour and reveals the debug label in the drawer header;
        // "4.2.3" matches, so nothing changes.
        if (!"""[0-9.]+""".toRegex().matches(APP_VERSION)) {
            binding.contentMain.appBarLayoutMain.setBackgroundColor(
                ContextCompat.getColor(this,
                    R.color.colorTextError
                )
            )
            val navHeaderMainBinding : NavheaderMainBinding = NavheaderMainBinding.bind(binding.navViewMain.getHeaderView(0))
            navHeaderMainBinding.textAppDebug.visibility = View.VISIBLE
        }

        coordinatorLayout = binding.contentMain.coordinatorLayoutMain

        // Back first closes an open drawer, then leaves the check screen as if the check were
        // stopped. On the profile or connected screen the callback disables itself before calling
        // onBackPressed, so the dispatcher passes the press on instead of looping back here. Any
        // other tag only triggers a UI refresh.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                 if (binding.activityMain.isDrawerOpen(GravityCompat.START)) {
                    binding.activityMain.closeDrawer(GravityCompat.START)
                 } else  if (currentFragmentID == FRAG_PROF_CHECK) {
                     onProfileStopCheck()
                 } else if (currentFragmentID == FRAG_PROFILES || currentFragmentID == FRAG_PROF_CONNECTED) {
                     isEnabled = false
                     onBackPressed()
                } else {
                     updateUI()
                }
            }
        })

        SecureSdBroadcaster.register()
    }

    // Kept as a property so that bindService and unbindService receive the same ServiceConnection
    // instance, which unbinding requires.
    private val roadWarriorServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className : ComponentName, service : IBinder) {
            val binder : RoadWarriorService.LocalBinder = service as RoadWarriorService.LocalBinder
            roadWarriorService = binder.getService()
            // The disconnect extra is read once the service is bound, so that its engine can be
            // stopped.
            val intent : Intent? = getIntent()
            intent?.let {
                val bundle : Bundle? = it.extras
                bundle?.let {
                    if (it.getBoolean("com.selreto.roadwarrior.DISCONNECT_VPN", false)) {
                        // The extra is removed before acting, so a later rebind from onStart,
                        // which runs this again with the same intent, does not disconnect a second
                        // time.
                        intent.removeExtra("com.selreto.roadwarrior.DISCONNECT_VPN")
                        onProfileDisconnect(false)
                    }
                }
            }
        }
        override fun onServiceDisconnected(name : ComponentName) {
            roadWarriorService = null
        }
    }

     // Child 0 of the NavigationView is cast to the Material NavigationMenuView. The nullable cast
     // turns a missing child into a no-op, but a child of another type would throw a
     // ClassCastException.
     @SuppressLint("ResourceType")
     private fun initViews() {
        // Hide the scrollbar of the navigation menu list
        (binding.navViewMain.getChildAt(0) as NavigationMenuView?)?.let {
            it.isVerticalScrollBarEnabled = false
        }
    }

     // Must run after the binding is set. The toolbar becomes the support action bar before the
     // drawer toggle is built on it, and syncState aligns the toggle icon with the drawer's
     // current open state.
     private fun initListeners() {


        setSupportActionBar(binding.contentMain.toolbarMain)

        binding.contentMain.fab.setOnClickListener(this)

        val toggle : ActionBarDrawerToggle = MainActivityDrawerToggle(this, binding.activityMain, binding.contentMain.toolbarMain)
        binding.activityMain.addDrawerListener(toggle)
        toggle.syncState()
        binding.navViewMain.setNavigationItemSelectedListener(this)
    }

    // Order matters here: the handler must exist before updateUI(true) and before the listeners
    // are registered, because listener callbacks call updateUI(), which posts to this handler.
    override fun onStart() {
        super.onStart()
        VpnStatus.releaseOldListeners()

        // BIND_AUTO_CREATE creates the service if needed; the disconnect extra is handled only
        // once the binding completes.
        val intentService : Intent = Intent(baseContext, RoadWarriorService::class.java)
        intentService.setAction("com.selreto.roadwarrior.START_SERVICE")
        bindService(intentService, roadWarriorServiceConnection, Context.BIND_AUTO_CREATE)

        // handleMessage already runs on the main looper, so runOnUiThread executes the refresh
        // immediately. Every message, whatever its content, leads to the same updateUI(false).
        updateUIHandler = object : Handler(mainLooper) {
            override fun handleMessage(inputMessage: Message) {
                runOnUiThread { updateUI(false) }
            }
        }

        // true marks the first pass after start or rotation, which affects only how the FAB is
        // hidden.
        updateUI(true)
        VpnStatus.addRemoteListener(this)
        VpnStatus.addLogListener(this)
        VpnStatus.addStateListener(this)
        VpnStatus.addByteCountListener(this)
    }

    // Pairs with bindService in onStart.
    override fun onStop() {
        super.onStop()
        unbindService(roadWarriorServiceConnection)
    }

    // save() here pairs with load() in onCreate, so the connection state outlives this activity
    // instance.
    override fun onDestroy() {
        super.onDestroy()
        bgStatusCheckDone = false
        connectedViewModel.save()
    }

     // Only the fragment tag is stored; everything else is restored through the view model.
     override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ARGS_CURRENT_FRAG_ID, currentFragmentID)
    }

    /*
    * This is necessary for the left drawer menu
    */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_certificates -> {
                startActivity(CertificatesActivity.newInstance(this))
                if (Build.VERSION.SDK_INT < 34) {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                }
            }
            R.id.nav_algorithms -> {
                startActivity(AlgorithmsActivity.newInstance(this))
                if (Build.VERSION.SDK_INT < 34) {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                }
            }
            R.id.nav_logs -> {
                startActivity(LogsActivity.newInstance(this))
                if (Build.VERSION.SDK_INT < 34) {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                }
            }
            R.id.nav_profiles -> {
                 updateUI()
            }
            R.id.nav_download_update -> {
                SoftwareDownloadWorker.startWorker(this,
                    this,
                    connectedViewModel.connectState.value  == ConnectionStateType.Connected)
            }
            R.id.nav_update_app -> {
                val confirmDialog = ConfirmInputDialog.newInstance("update_sw")
                confirmDialog.show(supportFragmentManager, "update_sw")
            }
            R.id.nav_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                if (Build.VERSION.SDK_INT < 34) {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                }
            }
            R.id.nav_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
                if (Build.VERSION.SDK_INT < 34) {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                }
            }
        }
        binding.activityMain.closeDrawer(GravityCompat.START)
        return true
    }


    // Posts an empty message instead of redrawing directly, so callbacks from any thread can
    // request a refresh; each request causes one updateUI(false) pass on the main looper.
    private fun updateUI() {
        updateUIHandler?.obtainMessage()?.sendToTarget()
    }

    // The four drawer entries that change configuration are enabled only while NotConnected. The
    // state then picks the fragment tag, toolbar title and FAB visibility. Example: Reconnecting
    // gives the connected fragment with the reconnecting title and no FAB, while NotConnected
    // gives the profile list, whose FAB appears only if at least one end-entity certificate
    // exists. States not listed, such as Connecting, fall into the else branch and show the
    // connecting title.
    private fun updateUI(orientation_change: Boolean) {
        val menu : Menu = binding.navViewMain.menu

        if (connectedViewModel.connectState.value == ConnectionStateType.NotConnected) {
            menu.findItem(R.id.nav_certificates).setEnabled(true)
            menu.findItem(R.id.nav_algorithms).setEnabled(true)
            menu.findItem(R.id.nav_update_app).setEnabled(true)
            menu.findItem(R.id.nav_settings).setEnabled(true)

        } else {
            menu.findItem(R.id.nav_certificates).setEnabled(false)
            menu.findItem(R.id.nav_algorithms).setEnabled(false)
            menu.findItem(R.id.nav_update_app).setEnabled(false)
            menu.findItem(R.id.nav_settings).setEnabled(false)
        }
        binding.navViewMain.setCheckedItem(R.id.nav_profiles)

        val fragID : String
        @StringRes val titleID : Int
        val showFab : Boolean
        when (connectedViewModel.connectState.value) {
            ConnectionStateType.Connected -> {
                showFab = false
                fragID = FRAG_PROF_CONNECTED
                titleID = R.string.conn_title_connected
            }
            ConnectionStateType.Reconnecting -> {
                showFab = false
                fragID = FRAG_PROF_CONNECTED
                titleID = R.string.conn_title_reconnecting
            }
            ConnectionStateType.Failed -> {
                showFab = false
                fragID = FRAG_PROF_CONNECTED
                titleID = R.string.conn_title_not_connected
            }
            ConnectionStateType.NotConnected -> {
                showFab = EECertificates.isNotEmpty()
                fragID = FRAG_PROFILES
                titleID = R.string.nav_profiles
            }
            ConnectionStateType.ConnectivityCheck ->   {
                showFab = false
                fragID = FRAG_PROF_CHECK
                titleID = R.string.check_title_check
            }
            ConnectionStateType.ConnectivityCheckDone ->    {
                showFab = false
                fragID = FRAG_PROF_CHECK
                titleID = R.string.check_title_check_done
            }
            else -> {
                showFab = false
                fragID = FRAG_PROF_CONNECTED
                titleID = R.string.conn_title_connecting
            }
        }

        // Show/hide the floating action
        val fab: FloatingActionButton = binding.contentMain.fab
        // Only on the first or rotation pass is an unwanted FAB hidden without animation;
        // otherwise showFAB animates it to the wanted state.
        if (orientation_change && !showFab) {
            hideFABWithoutAnimation(fab)
        } else {
            showFAB(fab, showFab)
        }

        // Layouts with a collapsing toolbar take the title there; otherwise the nullable binding
        // field is null and the action bar gets the title.
        val toolbarLayout: CollapsingToolbarLayout? = binding.contentMain.toolbarLayoutMain
        if (toolbarLayout != null) {
            toolbarLayout.title = getString(titleID)
        } else {
            val actionBar : ActionBar? = supportActionBar
            actionBar?.title = getString(titleID)
        }
        currentFragmentID = fragID
        // A fragment is created only when none with the new tag is attached, so repeated refreshes
        // in the same state keep the existing fragment. The tag given to replace is what this
        // lookup finds next time.
        if (supportFragmentManager.findFragmentByTag(currentFragmentID) == null) {
            val frag : Fragment = when (currentFragmentID) {
                FRAG_PROF_CONNECTED -> {
                    ConnectFragment.newInstance()
                }
                FRAG_PROF_CHECK -> {
                    CheckFragment.newInstance()
                }
                else -> {
                    ProfilesFragment.newInstance()
                }
            }

            // Replace the shown fragment with the new one
            val fragTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            fragTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            fragTransaction.replace(R.id.frame_main_fragments, frag, currentFragmentID)
            // commit throws IllegalStateException once the activity state has been saved; the
            // exception is printed and the refresh carries on.
            try {
                fragTransaction.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Rebuilds the options menu to match the newly placed fragment.
            invalidateOptionsMenu()
        }
        annoyTheUser()
    }

    // Shows hints as snackbars depending on the current screen. Download offers appear on the
    // profile and connected screens; all other hints appear only on the profile list. The check
    // screen gets none of these hints.
    fun annoyTheUser() {
        if (currentFragmentID==FRAG_PROFILES || currentFragmentID==FRAG_PROF_CONNECTED) {
            // Clears an earlier hint so it does not linger after the screen changes.
            dismissSnackbar()
            // The argument tells Updates whether a VPN is up; the snackbar action passes the same
            // flag to the worker.
            if (Updates.canDownload(connectedViewModel.connectState.value  == ConnectionStateType.Connected))   {
                showSnackbar(R.string.main_download_update_notification,
                    Snackbar.LENGTH_LONG,
                    R.string.main_download_update_notification_action,
                    fun(view: View) { SoftwareDownloadWorker.startWorker(this,
                        this, connectedViewModel.connectState.value  == ConnectionStateType.Connected) }
                )
            }
        }
        if (currentFragmentID==FRAG_PROFILES) {
            if (Updates.canUpdate) {
                showSnackbar(R.string.main_update_app_notification,
                    Snackbar.LENGTH_LONG,
                    R.string.main_update_app_notification_action,
                    fun(view: View) {  ConfirmInputDialog.newInstance("update_sw")
                        .show(supportFragmentManager, "update_sw") }
                )
            }
            // The warning appears only when Wi-Fi is off and the system restricts background data
            // for this app. The flag is set after the check whether or not a warning was shown.
            if (!bgStatusCheckDone) {
                val connMgr: ConnectivityManager =
                    getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                if (!isWifiOn(connMgr)) {
                    if (ConnectivityManagerCompat.getRestrictBackgroundStatus(connMgr) == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                        val text: String =
                            getString(R.string.main_bg_data_notification, getString(R.string.app_name))
                        showSnackbar(text)
                    }
                    bgStatusCheckDone = true
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 permissions
                // If a rationale is due after an earlier denial, an indefinite snackbar asks first
                // and launches the request from its action. Otherwise the system prompt is
                // launched directly.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        showSnackbar(R.string.main_notification_permission,
                            Snackbar.LENGTH_INDEFINITE,
                            R.string.main_notification_permission_action
                        ) {
                            dismissSnackbar()
                            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    } else {
                        requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
            // A missing root certificate is reported before a missing end-entity certificate. Each
            // action opens the certificate screen with the missing kind preselected.
            if (CACertificates.isEmpty) {
                showSnackbar(R.string.main_no_root_cert,
                    Snackbar.LENGTH_INDEFINITE,
                    R.string.main_no_cert_action,
                    fun(view: View) { dismissSnackbar()
                        startActivity(CertificatesActivity.newInstance(
                            this,
                            CertificatesActivityViewModel.CertItemType.CACertificate))})
            } else if (EECertificates.isEmpty()) {
                showSnackbar(R.string.main_no_cert,
                    Snackbar.LENGTH_INDEFINITE,
                    R.string.main_no_cert_action,
                    fun(view: View) { dismissSnackbar()
                        startActivity(CertificatesActivity.newInstance(
                            this,
                            CertificatesActivityViewModel.CertItemType.EECertificate))})
            }
        }
    }


    // The FAB adds a profile only while the profile list is shown; on the other screens a click
    // does nothing.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.fab -> {
                if (FRAG_PROFILES == currentFragmentID) {
                    showProfileEditActivity()
                }
            }
        }
    }

    // Request codes are ActivityRequests ordinals. For profile results the list is refreshed on
    // RESULT_OK even without extras. A log line is written only when the cert_id and profile_id
    // extras both resolve to an existing profile.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == ActivityRequests.ProfileAdd.ordinal) {
            if (resultCode == Activity.RESULT_OK) {
                profilesViewModel.update()
                if (data != null) {
                    data.getStringExtra("cert_id")?.let{ cert_id ->
                        EECertificates.get(cert_id)?.let { cert ->
                            // cert is an EECertificate
                            cert.getProfile(data.getStringExtra("profile_id"))?.let { prof ->
                                // prof is a Profile
                                val logStr: String = getString(R.string.applog_local_prof_added,
                                    prof.toString() )
                                ApplicationLog.writeLine(ApplicationLog.LogLevel.Info, logStr)
                            }
                        }
                    }
                }
            }
        } else if (requestCode == ActivityRequests.ProfileEdit.ordinal) {
            if (resultCode == Activity.RESULT_OK) {
                profilesViewModel.update()
                if (data != null) {
                    data.getStringExtra("cert_id")?.let{ cert_id ->
                        EECertificates.get(cert_id)?.let { cert ->
                            // cert is an EECertificate
                            cert.getProfile(data.getStringExtra("profile_id"))?.let { prof ->
                                // prof is a Profile
                                val logStr : String = getString(R.string.applog_local_prof_edited, prof.toString() )
                                ApplicationLog.writeLine(ApplicationLog.LogLevel.Info, logStr)
                            }
                        }
                    }
                }
            }
        } else if (requestCode == ActivityRequests.VpnStart.ordinal) {
            // The VPN engine is started on a separate thread with the profile held by the pending
            // launch instance; if that instance is null, nothing starts.
            if (resultCode == Activity.RESULT_OK) { // OK clicked
                val inst : LaunchVPN? = launchVpnInstance
                if (inst!=null) {
                    val profile : VpnProfile = inst.mSelectedProfile
                    StartRoadWarriorThread(profile, baseContext).start()
                }
            } else {
                // Declining the system VPN permission passes a cancelled not-connected state to
                // VpnStatus, logs a warning, then resets and persists the view model so the
                // profile list returns.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "",
                    R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
                val logStr : String = getString(R.string.state_user_vpn_permission_cancelled)
                ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning, logStr)
                connectedViewModel.connectState.value = ConnectionStateType.NotConnected
                connectedViewModel.save()
                updateUI()
            }
        } else if (requestCode == ActivityRequests.UpdateSelector.ordinal) {
            // The URI chosen in the create-document picker opened by checkUpdateSoftware is the
            // destination of the copy.
            if (resultCode==Activity.RESULT_OK && data!=null) {
                data.data?.let { destination_uri ->
                    updateSoftware(destination_uri)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // The tag identifies which dialog answered, and declined dialogs do nothing. For "remove_prof"
    // the list is refreshed whether or not the removal succeeded. "cert_warn" resumes the
    // connection that onConnect paused on an expiry warning, using the ids the dialog carried.
    override fun onConfirmDialogSelection(tag: String, certID: String?, profileID: String?, confirmed: Boolean) {
        if (confirmed) {
            when (tag) {
                "remove_prof" -> {
                    val cert : EECertificate? = EECertificates.get(certID)
                    val profile : Profile? = cert?.getProfile(profileID)
                    if (cert!=null && profile!=null) {
                        if (cert.removeProfile( profile.id, true)) {
                            // Profile removed
                            val logStr : String = getString(R.string.applog_local_prof_remove, profile.toString() )
                            ApplicationLog.writeLine(ApplicationLog.LogLevel.Info, logStr)
                        }
                    }
                    profilesViewModel.update()
                }
                "cert_warn" -> {
                    if (certID!=null && profileID!=null) {
                        attemptConnection(certID, profileID)
                    }
                }
                "update_sw" -> {
                    checkUpdateSoftware()
                }
            }
        }
    }

    // Synchronized on the activity instance. Any always-on connection is first adopted into the
    // view model, so there is something to tear down. A Failed state is only reset to
    // NotConnected, without touching the service. Otherwise the management worker stops, the VPN
    // is disconnected and temporary certificate data is cleared. hunting_fail true skips the state
    // reset, toast and log, so the caller can set its own state.
    @Synchronized
    override fun onProfileDisconnect(hunting_fail : Boolean) {
        checkForUnexpectedVPN()

        if (connectedViewModel.connectState.value == ConnectionStateType.Failed) {
            connectedViewModel.connectState.value = ConnectionStateType.NotConnected
            updateUI()
            return
        }
        CentralManagementWorker.stopWorker(this)
        disconnect(roadWarriorService,
            connectedViewModel.certificate,
            connectedViewModel.profileID.value )
        EECertificates.clearTempCertData()
        if (!hunting_fail) {
            connectedViewModel.connectState.value = ConnectionStateType.NotConnected
            connectedViewModel.save()
            Toast.makeText(this, getString(R.string.toast_connection_closed), Toast.LENGTH_LONG).show()
            var logStr : String = getString(R.string.applog_connection_closed, connectedViewModel.profileName.value)
            // Byte totals are appended to the closing log line only when both strings are
            // non-empty.
            if (connectedViewModel.totalBytesSent.value != "" && connectedViewModel.totalBytesRcv.value!= "") {
                logStr = "%s %s".format(
                    logStr, getString(
                        R.string.applog_connection_closed_details,
                        connectedViewModel.totalBytesSent.value,
                        connectedViewModel.totalBytesRcv.value
                    )
                )
            }

            ApplicationLog.writeLine(ApplicationLog.LogLevel.Info, logStr)
        }
        updateUI()
        // With the auto_update preference on, a pending download starts once the tunnel is down,
        // and false tells the worker no VPN is up.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_update", false)) {
            if (Updates.canDownload(false)) {
                SoftwareDownloadWorker.startWorker(this, this, false)
            }
        }
    }

    override fun onProfileStopCheck() {
        // Leaving the check returns to the profile list on the next refresh.
        connectedViewModel.connectState.value = ConnectionStateType.NotConnected
        updateUI()
    }

    override fun onProfileDoneCheck() {
        // The check fragment stays, with its title switched to the done variant.
        connectedViewModel.connectState.value = ConnectionStateType.ConnectivityCheckDone
        updateUI()
    }

    private fun showProfileEditActivity() {
        // Opening the editor without ids, under the ProfileAdd code, is what marks the result as a
        // new profile.
        startActivityForResult(ProfileEditActivity.newInstance(this), ActivityRequests.ProfileAdd.ordinal )
    }

    override fun onEdit(cert_id: String, profile_id: String) {
        startActivityForResult(ProfileEditActivity.newInstance(this, cert_id, profile_id), ActivityRequests.ProfileEdit.ordinal)
    }

    override fun onSetDefault(cert_id: String, profile_id: String) {
        // The always-on default is stored only if both ids still resolve, and the list is
        // refreshed to show it.
        EECertificates.get(cert_id)?.let { cert ->
            cert.getProfile(profile_id)?.let { profile ->
                setAlwaysOnDefault(AlwaysOnDefault(cert.id, profile.id))
                profilesViewModel.update()
            }
        }
    }

    override fun onCheck(cert_id: String, profile_id: String) {
        // Unknown ids are ignored; otherwise the view model enters the check state and updateUI
        // switches to the check fragment.
        EECertificates.get(cert_id)?.getProfile(profile_id)?.let {
            connectedViewModel.setChecking(it)
            updateUI()
        }
    }

    private fun checkUpdateSoftware() {
        val updatePath : String? = Updates.filepath
        // Needs an update record whose file path is set, non-empty and present on disk. It then
        // opens the system create-document picker for an APK, suggesting the update file name and
        // the primary Download folder. The picked URI comes back under UpdateSelector. Any failed
        // condition gives a toast and an error log line instead.
        if (Updates.canUpdate && updatePath!=null && updatePath!="" && File(updatePath).exists()) {
            val intent : Intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "application/vnd.android.package-archive"
            intent.putExtra(Intent.EXTRA_TITLE, Updates.filename)
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"))
            startActivityForResult(intent, ActivityRequests.UpdateSelector.ordinal)
        } else {
            Toast.makeText(this, getString(R.string.applog_sw_update_fail), Toast.LENGTH_SHORT).show()
            val logStr : String = getString(R.string.applog_sw_update_fail)
            ApplicationLog.writeLine(ApplicationLog.LogLevel.Error, logStr)
        }
    }

    // Copies the downloaded APK to the picked URI and logs it. It then hands the URI, with read
    // permission granted, to the app that views APK files and finishes this activity. A null file
    // path does nothing. An IOException while copying clears the update record and reports the
    // failure.
    private fun updateSoftware(uri:Uri) {
        try {
            Updates.filepath?.let { file_path ->
                copyFileToUri(File(file_path), uri)
                val logStr: String = getString(R.string.applog_sw_update,
                    getString(R.string.app_name), Updates.version,
                    Updates.displayDate)
                ApplicationLog.writeLine(ApplicationLog.LogLevel.Info, logStr)
                val intent: Intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                startActivity(intent)
                finish()
            }
        } catch (e: IOException) {
            Updates.setNoUpdate()
            Toast.makeText(this, getString(R.string.applog_sw_update_fail), Toast.LENGTH_SHORT).show()
            val logStr : String = getString(R.string.applog_sw_update_fail)
            ApplicationLog.writeLine(ApplicationLog.LogLevel.Error, logStr)
            e.printStackTrace()
        }
    }

    // The certificate's expiry status decides the path. Warn asks for confirmation with a
    // "cert_warn" dialog carrying both ids, Expired shows a snackbar leading to the certificate
    // screen, and any other status connects directly. The return skips the fallback snackbar,
    // which is reached only when the certificate or profile cannot be found.
    override fun onConnect(cert_id: String, profile_id: String) {
        EECertificates.get(cert_id)?.let  {
            val profile : Profile? = it.getProfile(profile_id)

            if (profile!=null) {

                when (CertificateValidation.getExpiryStatus(it.expiryDate)) {
                    CertificateValidation.ExpiryType.Warn -> {
                        val dialog = ConfirmInputDialog.newInstance(
                            "cert_warn",
                            cert_id,
                            profile_id
                        )
                        dialog.show(supportFragmentManager, "cert_warn")
                    }
                    CertificateValidation.ExpiryType.Expired ->
                        showSnackbar(R.string.cert_expired,  Snackbar.LENGTH_LONG,
                            R.string.main_connect_cert_error_action,
                            fun(_: View) { this.startActivity(CertificatesActivity.newInstance(
                                this, CertificatesActivityViewModel.CertItemType.EECertificate))
                            }
                        )
                    else ->
                        attemptConnection(cert_id, profile_id)
                }
                return
            }
        }
        showSnackbar( R.string.main_connect_cert_error, Snackbar.LENGTH_LONG,
            R.string.main_connect_cert_error_action,
            fun(_: View) { this.startActivity(CertificatesActivity.newInstance(this))}
        )
    }

    // The Connecting state is set and the screen refreshed before connect(), so the connected
    // fragment shows while the VPN starts. If connect() reports it did not start, the state
    // returns to NotConnected. A profile without a certificate is ignored.
    private fun attemptConnection( cert_id: String, profile_id: String ) {
        EECertificates.get(cert_id)?.getProfile(profile_id)?.let { profile ->
            profile.certificate?.let {
                connectedViewModel.setConnecting(it, profile)
                updateUI()
                val hasStarted : Boolean = connect(this, profile)
                if (!hasStarted) {
                    connectedViewModel.connectState.value = ConnectionStateType.NotConnected
                    updateUI()
                }
            }
        }
    }

    // onProfileDisconnect must run before setFailed: with the state already Failed it would take
    // its early return and skip the teardown. Its refresh is only posted, so it draws after
    // setFailed and shows the failed title.
    private fun connectionFailed() {
        onProfileDisconnect(true)
        connectedViewModel.setFailed()
        Toast.makeText(this, getString(R.string.toast_connection_failed), Toast.LENGTH_LONG).show()
        val logStr : String = getString(R.string.applog_connection_failed, connectedViewModel.profileName.value )
        ApplicationLog.writeLine(ApplicationLog.LogLevel.Error, logStr)
    }

    // Runs only while no certificate is tracked. An empty preference, or an id not in the sorted
    // list (first() throws NoSuchElementException, which is caught), leaves the state unchanged.
    private fun checkForUnexpectedVPN() {
        // check whether an unexpected VPN has been started (i.e. always-on VPN)
        if (connectedViewModel.certificate == null) {
            val defaultSharedPreferences : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            val alwaysOnID : String = defaultSharedPreferences.getString("always_on_profile", "") ?: ""
            if (alwaysOnID != "") {
                try {
                    val profile : Profile = getProfilesSortedList().first {prof -> (prof.id == alwaysOnID) }
                    profile.certificate?.let {
                        connectedViewModel.setExternalConnecting(it, profile)
                    }
                } catch (e: Exception) {
                    // Do nothing
                }
            }
        }
    }

    // The view model is touched only inside runOnUiThread.
    override fun newRemote(remoteStr : String) {
        runOnUiThread {
            checkForUnexpectedVPN()
            connectedViewModel.addRemote(remoteStr)
        }
    }

    override fun updateState(status : String, log_message : String, res_id: Int, level : VpnStatus.ConnectionStatus?)
    {
        // Starts from the resource text for res_id, which the two special cases below adjust.
        val resolved_status : StringBuilder = StringBuilder(getString(res_id))
        // The retry text is formatted with log_message as its argument.
        if (res_id == R.string.rw_state_waitconnectretry) {
            resolved_status.clear()
            resolved_status.append(getString(R.string.rw_state_waitconnectretry, log_message) )
        }

        if (res_id == R.string.unknown_state) {
            // For unknown states the raw status is appended, joined with ": " only when both parts
            // are non-empty. E.g. resolved text "X" and status "FOO" give "X: FOO", while an empty
            // status leaves "X".
            if (resolved_status.isNotEmpty() && status.isNotEmpty()) {
                resolved_status.append(": ")
            }
            resolved_status.append(status)
        }

        runOnUiThread {
            connectedViewModel.status.value = resolved_status.toString()
            // Branches test with contains, so the first match wins. An ended engine process counts
            // as a failure while connecting or reconnecting and as a normal disconnect while
            // connected; in other states it is ignored.
            if (status.contains("NOPROCESS")) {
                if (connectedViewModel.connectState.value == ConnectionStateType.Connecting
                    || connectedViewModel.connectState.value == ConnectionStateType.Reconnecting)
                {
                    connectionFailed()
                } else if (connectedViewModel.connectState.value == ConnectionStateType.Connected) {
                    onProfileDisconnect(false)
                }
            } else if (status.contains("SIGINT") || status.contains("EXITING")) {
                // A disconnect from this screen has already closed the connection.
                if (connectedViewModel.connectState.value != ConnectionStateType.NotConnected)
                    onProfileDisconnect(false)
            } else if (status.contains("RECONNECTING")) {
                // The log message prefix tells why the reconnect happened, and some prefixes
                // record two possible causes at once.
                if (log_message.startsWith("no-push-reply")) {
                    connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.NoPushReply1)
                    connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.NoPushReply2)
                } else if (log_message.startsWith("server_poll") || log_message.startsWith("init_instance")) {
                    connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.ServerPoll)
                }
            } else if (status.contains("TCP_CONNECT") || status.contains("CONNECTRETRY")) {
                // Retries outside the initial Connecting phase, e.g. after being Connected, move
                // the screen to Reconnecting.
                if (connectedViewModel.connectState.value != ConnectionStateType.Connecting) {
                    connectedViewModel.connectState.value = ConnectionStateType.Reconnecting
                    updateUI()
                }
            } else if (status.contains("CONNECTED")) {
                checkForUnexpectedVPN() // At this point the VPN should have started, so this should catch it.
                try {
                    // log_message is split on commas: field 1 becomes the local IP, field 2 the
                    // gateway and field 6 the management address. A five-field message sets only
                    // the first two and leaves the management address as before.
                    val list : Array<String> = log_message.split(",".toRegex()).toTypedArray()
                    if (list.size > 1) {
                        connectedViewModel.localIP.value = list[1]
                    }
                    if (list.size > 2) {
                        connectedViewModel.gatewayIP.value = list[2]
                    }
                    if (list.size > 6) {
                        connectedViewModel.managementIP.value = list[6]
                    }
                } catch (e: Exception) {
                    connectedViewModel.localIP.value = ""
                    connectedViewModel.gatewayIP.value = ""
                    connectedViewModel.managementIP.value = ""
                }

                // startTime still 0 means setConnected has not run yet. Only then is the connect
                // time recorded, the management worker started when both a management IP and a
                // certificate exist, and the connect line logged. Later CONNECTED reports only
                // restate the Connected state.
                if (connectedViewModel.startTime == 0L) {

                    connectedViewModel.setConnected(VpnStatus.mConnecttime)
                    connectedViewModel.managementIP.value?.let { ip ->
                        if (ip!="") {
                            connectedViewModel.certificate?.let {
                                CentralManagementWorker.startWorker(this, this, it.id, ip)
                            }
                        }
                    }
                    val logStr : String = getString(R.string.applog_connect, connectedViewModel.profileName.value )
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Info, logStr)
                }
                connectedViewModel.connectState.value = ConnectionStateType.Connected
                updateUI()
            } else {
                Log.w("updateState", "Unknown status: $status : $log_message")
            }
        }
    }

    override fun updateByteCount(total_in: Long, total_out: Long, measured_in: Long, measured_out: Long) {
        // Measured counts are halved by integer division, e.g. 3001 becomes 1500. The view model
        // call below takes outbound values before inbound.
        val measured_inRate : Long = measured_in/2
        val measured_outRate : Long = measured_out/2

        runOnUiThread {

            checkForUnexpectedVPN()
            connectedViewModel.updateStats(total_out, total_in, measured_outRate, measured_inRate)

            // Keeps the view model's start time equal to VpnStatus.mConnecttime.
            if (connectedViewModel.startTime != VpnStatus.mConnecttime) {
                connectedViewModel.startTime = VpnStatus.mConnecttime
            }
        }
    }

    // Management and SIGUSR1 lines are dropped. The rest are appended to the tracked profile's log
    // with a prefix, then classified by prefix and content into connection errors. The cipher line
    // sets the algorithm name.
    override fun newLog(logItem : LogItem)
    {
        var message : String = logItem.getString(this)
        if (message.contains("MANAGEMENT: ") || message.contains("MGMT: ") || message.contains("SIGUSR1:")) {
            return
        }

        checkForUnexpectedVPN()
        // For lines starting with "P:", everything up to and including the current year plus one
        // following character is removed: +5 skips the four-digit year and one separator. With the
        // year at index 2, for example, the message keeps the text from index 7. The year is
        // computed once and cached in the view model.
        if (message.startsWith("P:")) {
            if (connectedViewModel.year.isEmpty()) {
                connectedViewModel.year = Calendar.getInstance().get(Calendar.YEAR).toString()
            }
            message = message.substring(message.indexOf(connectedViewModel.year)+5)
        }
        val date : Date = Date(logItem.logtime)


        // The prefix is the formatted log time, two spaces, the connection point string and " >
        // ". Lines are written only while a certificate and a matching profile are tracked.
        val linePrefix : String = logDateFormat.format(date)+"  "+connectedViewModel.logConnPointStr+" >  "
        connectedViewModel.certificate?.let {
            it.getProfile(connectedViewModel.profileID.value )?.let{ profile ->
                profile.log?.writeLine(linePrefix, message)
            }
        }

            runOnUiThread {
                // Only the first cipher line sets the algorithm, because the check requires the
                // value to be empty still.
                if (connectedViewModel.algorithm.value == "" && message.startsWith("Data Channel: cipher ")) {
                    val algorithm : String = getAlgorithmNameFromLogString( message )
                    runOnUiThread { connectedViewModel.algorithm.value = algorithm }
                }

                // A single failure pattern can record several candidate causes.
                if (message.startsWith("TLS Error")) {
                    if (message.contains("TLS key negotiation failed to occur within 60 seconds")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.CipherMismatch)
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.InvalidCertificate)
                    } else if (message.contains( "read tls_read_plaintext error")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.InvalidCa)
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.InvalidCertificate)
                    } else if (message.contains( "Certificate verification failed")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.InvalidCertificate)
                    } else  if (message.contains("Error reading data channel key") || message.contains( "initializing data channel failed")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.Internal)
                    }
                    else {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.TlsUnknown)
                    }
                } else if (message.startsWith("Verify Error")) {
                    connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.InvalidCa)
                    connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.InvalidCertificate)
                } else if (message.startsWith("Error")) {
                    if (message.contains("pushed cipher not allowed")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.ConfigCipherNotAllowed)
                    } else if (message.contains("failed to apply push option")) {
                        // A push-option failure counts as a pushed-config error only when no
                        // cipher-not-allowed error has been recorded.
                        if (!connectedViewModel.connectionErrorContains(ConnectionItemViewModel.ErrorType.ConfigCipherNotAllowed)) {
                            connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.PushedConfigError)
                        }
                    }
                } else if (message.startsWith("Options Error")) {
                    if (message.contains("failed to import crypto options")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.ConfigCipherNotAllowed)
                    } else {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.PushedConfigError)
                    }
                } else if (message.startsWith("TCP: connect to")) {
                    if (message.endsWith("Unknown Error")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.ProxyPoll)
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.InvalidProtocol)
                    } else if (message.endsWith("Connection timed out")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.ConnTimeout)
                    } else if (message.endsWith("No route to host")) {
                        connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.NoRoute)
                    }
                } else if (message.startsWith("RESOLVE: Cannot resolve host address")) {
                    connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.DnsUnreachable)
                    connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.HostnameResolve)
                } else if (message.startsWith("Failed to open the tun interface")) {
                    connectedViewModel.addConnectionError(ConnectionItemViewModel.ErrorType.TapUnavailable)
                } else if (message.startsWith("PLUGIN OCSP_Requester: ")) {

                    // "PLUGIN OCSP_Requester: Response from <issuer> for <certificate> is ok"
                    // or
                    // "PLUGIN OCSP_Requester: [Plugin Warning] Certificate of CA Issuer <issuer> for client <client> is unknown"
                    var endIdx : Int = message.indexOf('(') - 2
                    // The issuer text starts at index 23, the length of the "PLUGIN
                    // OCSP_Requester: " prefix. The end index lies two before the first '(', so
                    // the space in front of it is excluded. With no '(' the text runs to the last
                    // character, and an end below 23 is raised to 23.
                    if (endIdx<0)
                        endIdx = message.length-1

                    if (endIdx < 23)
                        endIdx = 23
                    // E.g. "PLUGIN OCSP_Requester: abc (x)" has '(' at 27, so the inclusive range
                    // 23..25 yields "abc".
                    connectedViewModel.showOCSPRequesterString(message.substring(IntRange(23, endIdx)))
                }

            }
    }

    // Runs VpnLaunchHelper.startRoadWarrior on its own thread, away from the main thread;
    // onActivityResult starts it after VPN permission is granted.
    private class StartRoadWarriorThread( private val SelectedProfile : VpnProfile, private val Ctx : Context) : Thread() {
        override fun run() {
            VpnLaunchHelper.startRoadWarrior(SelectedProfile, Ctx)
        }
    }

    // Registered as a property initializer, during construction, because registerForActivityResult
    // must be called before the activity is started.
    private val requestNotificationPermission : ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> } // We don't care if its granted or not.

}
