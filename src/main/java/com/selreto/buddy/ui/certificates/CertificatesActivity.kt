/*
 * Runs the certificate management screen, with one tab per CertItemType, for importing, removing
 * and exporting CA certificates, end-entity certificates and certificate signing requests.
 * Fragment callbacks and menu items go through onAdd, onRemove, onClone, onRenew and onExport.
 * Steps that need the private key store first ask SecureSdBroadcaster to unlock it, and onUnlocked
 * then resumes them. A chosen file is staged in CertificateImporter and imported in
 * onResumeFragments, first as PEM, then as PKCS#12 after a password dialog. Duplicate end-entity
 * imports are parked in the view model until a confirm dialog answers. A finished CSR form starts
 * a WorkManager job that generates the key pair and writes the request file.
 */
package com.selreto.buddy.ui.certificates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ActivityCertificatesBinding
import com.selreto.buddy.datasets.CACertificates
import com.selreto.buddy.datasets.CSRs
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.SecureSdDataStore
import com.selreto.buddy.datasets.certificates.CSR
import com.selreto.buddy.datasets.certificates.certificateDNsEqual
import com.selreto.buddy.datasets.certificates.getCSRsPath
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.pki.CertificateImporter
import com.selreto.buddy.pki.generateCSRKeyPair
import com.selreto.buddy.pki.generateP10CSR
import com.selreto.buddy.ui.BuddyAppCompatNavMenuActivity
import com.selreto.buddy.ui.SecureSdBroadcastReceiver
import com.selreto.buddy.ui.SecureSdBroadcaster
import com.selreto.buddy.ui.certificates.CSRActivity.Companion.CSRActivityMode
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType
import com.selreto.buddy.ui.dialogs.ConfirmInputDialog
import com.selreto.buddy.ui.dialogs.PasswordInputDialog
import com.selreto.buddy.utility.encodeToCFBase64String
import com.selreto.buddy.utility.AKID
import com.selreto.buddy.utility.SKID
import com.selreto.buddy.utility.copyFileToUri
import com.selreto.buddy.utility.isDeviceSecure
import com.selreto.roadwarrior.core.RoadWarriorApplication
import java.io.File
import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Acts as the listener for its own confirm and password dialogs, for the tab fragments and for
 * unlock results. Each dialog tag it creates is handled again in the matching callback.
 */
class CertificatesActivity : BuddyAppCompatNavMenuActivity(),
    ConfirmInputDialog.ConfirmInputDialogListener,
    PasswordInputDialog.PasswordInputDialogListener,
    CertificatesFragment.FragmentListener,
    SecureSdBroadcastReceiver.UnlockListener {
    /**
     * Activity-scoped, so it outlives configuration changes. It holds the busy flag (waiting), the
     * certificate lists behind the menu state and a pending replace result between
     * importCertificate and the replace dialog.
     */
    private val viewModel: CertificatesActivityViewModel by viewModels()

    private lateinit var binding: ActivityCertificatesBinding
    /**
     * Updated both by user tab selection and by goToTab.
     */
    private var currentTab: TabLayout.Tab? = null
    /**
     * Set by the chooser callback and consumed once in onResumeFragments. The import waits until
     * fragments are resumed so that dialogs can be shown through supportFragmentManager.
     */
    private var onResumeShowDialog = false

    /**
     * Thrown by importCertificate when the staged file yields no PEM certificates.
     * onResumeFragments takes it as the cue to ask for a PKCS#12 password instead.
     */
    class PEMImportFailedException: Exception()

    /**
     * Maps each page position to the CertItemType with that ordinal, so the enum order has to
     * match the order of tabTitles. For example, position 2 is the third constant and the third
     * title.
     */
    class CertificateTabsAdapter (context: FragmentActivity) : FragmentStateAdapter(context) {
        override fun createFragment(position: Int): Fragment {
            // Return a NEW fragment instance in createFragment(int)
            return CertificatesFragment.newInstance(CertItemType.values()[position])
        }

        override fun getItemCount(): Int {
            // Three pages, one per title.
            return tabTitles.count()
        }
    }

    /**
     * Only stages the picked URI. Parsing happens later in onResumeFragments, once the activity is
     * back in the foreground. A cancelled pick or a missing intent leaves nothing staged.
     */
    private val certificateChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data

            if (data != null) {
                CertificateImporter.addTemp(data.data)
                onResumeShowDialog = true
            }
        }
    }

    /**
     * When CertificatesActivity gets an OK result carrying a csr_id, it logs the new CSR and
     * starts background key generation for it. The list refresh and the jump to the CSR tab happen
     * on any OK result, even one without an id.
     */
    private val csrActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data

            if (data != null) {
                val id = data.getStringExtra("csr_id")
                if (id != null) {
                    ApplicationLog.writeLine(
                        ApplicationLog.LogLevel.Info,
                        getString(R.string.applog_csr_created, CSRs.get(id).toString())
                    )
                    startKeyGeneratorWorker(this, this, id, viewModel)
                }
            }

            viewModel.update()
            goToTab(CertItemType.CSR)
        }
    }

    /**
     * Remembers the CSR picked in onExport until the create-document result arrives. Only the most
     * recent export request is kept.
     */
    private var exportCsrId = ""

    /**
     * The created document is filled only when its path still ends with ".csr", ignoring case. For
     * example, a path ending in "req.CSR" passes, but "req.csr (1)" does not. In that case the
     * user is told the file exists, and the document just created is deleted again.
     */
    private val csrExport = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data

            if (data != null) {
                val uri = data.data
                if (uri!= null) {
                    if (uri.path.toString().endsWith(".csr", true)) {
                        val csr = CSRs.get(exportCsrId)
                        if (csr != null) {
                            copyFileToUri(File(getCSRsPath(), csr.fileName), uri)
                        }
                    } else {
                        showSnackbar(R.string.certificates_csr_file_exists)

                        val context = RoadWarriorApplication.GetApplicationContext()
                        DocumentsContract.deleteDocument(context.contentResolver, uri)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_certificates)
        binding.certificatesActivityViewModel = viewModel

        val extras = intent.extras
        // Falls back to index 0, the first tab, when the intent carries no extras.
        initViews(extras?.getInt(ARG_CERT_SELECT_FRAGMENT, 0) ?: 0)
        initListeners()

        // Show the ActionBar back button and set the title.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.title_activity_certificates)
        }

        // Assigned after the layout is inflated so that later snackbars have a view to attach to.
        coordinatorLayout = binding.coordinatorLayoutCertificates
    }

    private fun initViews(selected_tab_index: Int) {
        // Must run before the supportActionBar setup in onCreate, or that setup would find no
        // action bar to configure.
        setSupportActionBar(binding.toolbarCertificates)
        val adapter = CertificateTabsAdapter(this)
        binding.viewPagerCertificates.adapter = adapter
        // Tab labels come from tabTitles by position, which keeps labels and fragments in the same
        // order.
        TabLayoutMediator(binding.tabsCertificates, binding.viewPagerCertificates) { tab, position ->
            tab.text = getString(tabTitles[position])
        }.attach()
        // Called after attach(), because the tabs only exist once the mediator has populated them.
        // Before that, getTabAt would return null.
        goToTab(selected_tab_index)
    }

    private fun initListeners() {
        binding.tabsCertificates.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_certificates, menu)
        return true
    }

    /**
     * Adding an EE certificate and generating a CSR both stay hidden and disabled until at least
     * one CA certificate is loaded. A null list value counts as none. Calls to
     * invalidateOptionsMenu after CA changes rerun this check.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val gotCACerts = viewModel.caCertificates.value?.isNotEmpty()?: false

        menu?.findItem(R.id.certificates_add_ee)?.apply {
            isEnabled = gotCACerts
            isVisible = gotCACerts
        }
        menu?.findItem(R.id.certificates_gen_csr)?.apply {
            isEnabled = gotCACerts
            isVisible = gotCACerts
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.certificates_add_ca -> {
                onAdd(CertItemType.CACertificate)
                true
            }

            R.id.certificates_add_ee -> {
                onAdd(CertItemType.EECertificate)
                true
            }

            R.id.certificates_gen_csr -> {
                onAdd(CertItemType.CSR)
                true
            }

            android.R.id.home -> {
                // The home button is left to the superclass.
                super.onOptionsItemSelected(item)
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Registered only between onStart and onStop, so unlock results are delivered only while
        // the activity is visible.
        SecureSdBroadcaster.addListener(this)
    }

    override fun onStop() {
        super.onStop()

        SecureSdBroadcaster.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Clears the busy state when the user returns, for example after leaving the unlock
        // prompt.
        viewModel.waiting = false
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // The PEM attempt runs with a null password. On a PEMImportFailedException, the staged
        // file is kept for the password dialog, whose callbacks remove it later. A successful
        // import or any other error removes it right away.
        if (onResumeShowDialog) {
            try {
                importCertificate(null)
                CertificateImporter.removeTemp()
            } catch (e: PEMImportFailedException) {
                val dialog = PasswordInputDialog.newInstance("cert_import")
                dialog.show(supportFragmentManager, "cert_import")
            } catch (e: Exception) {
                showSnackbar(R.string.certificates_unknown_error)
                CertificateImporter.removeTemp()
            }
        }

        // Cleared on every pass so that the staged import is attempted only once.
        onResumeShowDialog = false
    }

    companion object {

        // Tab titles
        private val tabTitles = arrayOf(
            R.string.tab_certificates_1,
            R.string.tab_certificates_2,
            R.string.tab_certificates_3
        )

        // Argument IDs.
        private const val ARG_CERT_SELECT_FRAGMENT = "select_fragment"

        /**
         * Create a new intent for starting a certificates activity.
         *
         * @param ctx The context of the caller.
         * @param select Optionally start by viewing this tab. Defaults to the CA certificates tab when there are
         * no CA certificates, otherwise the EE certificates tab.
         * @return The intent used to launch the certificates activity.
         *
         */
        @JvmStatic
        fun newInstance(ctx: Context, select: CertItemType? = null): Intent {
            // Example: with no CA certificates and no explicit choice, the CA tab opens, since an
            // EE certificate cannot be added yet. Otherwise the EE tab opens.
            val selectTab = select?: if (CACertificates.isEmpty) CertItemType.CACertificate else CertItemType.EECertificate

            return Intent(ctx, CertificatesActivity::class.java).apply {
                // Stored as the ordinal, which onCreate reads back as the tab index.
                putExtra(ARG_CERT_SELECT_FRAGMENT, selectTab.ordinal)
            }
        }
    }

    /**
     * The tag is the one given to ConfirmInputDialog by onRemove or importCertificate, and certID
     * is the id passed with it. Declining any dialog drops a pending replace result.
     */
    override fun onConfirmDialogSelection(tag: String, certID: String?, profileID: String?, confirmed: Boolean) {
        if (confirmed) {
            when (tag) {
                "remove_cert" -> {
                    if (certID != null) {
                        removeEECert(certID)
                        viewModel.update()
                    }
                }

                "replace_cert" -> {
                    // Uses the key and chain parked by importCertificate. certID here is the id of
                    // the existing duplicate, which becomes replaceCertId.
                    val result = viewModel.onActivityResultReplaceCert
                    if (result != null) {
                        saveCertificate(result.key, result.chain, certID, result.csr_id)
                    }
                }

                "remove_csr" -> {
                    // Read before removal so that the log line can still describe the CSR.
                    val csr = CSRs.get(certID)

                    if (csr != null) {
                        if (CSRs.remove(certID)) {
                            ApplicationLog.writeLine(
                                ApplicationLog.LogLevel.Info,
                                getString(R.string.applog_csr_remove, csr.toString())
                            )
                            showSnackbar(R.string.certificates_csr_remove_confirm)
                        }
                    }

                    viewModel.update()
                }

                "remove_ca_cert" -> {
                    val cert = CACertificates.get(certID)

                    if (cert != null) {
                        // Every end-entity certificate found under this CA is removed first, each
                        // with its own log line and snackbar. Only then is the CA itself removed.
                        CACertificates.findAllEEs(cert).map{it.id}.forEach{
                            removeEECert(it)
                        }

                        if (CACertificates.remove(cert.id)) {
                            ApplicationLog.writeLine(
                                ApplicationLog.LogLevel.Info,
                                getString(R.string.applog_ca_cert_remove, cert.toString())
                            )
                            showSnackbar(R.string.certificates_ca_cert_remove_confirm)
                        }
                    }

                    viewModel.update()
                    // The CA list may now be empty, which hides the EE and CSR menu items.
                    invalidateOptionsMenu()
                }
            }
        } else {
            viewModel.onActivityResultReplaceCert = null
        }
    }

    /**
     * Logs each profile attached to the certificate before removal. The secure data store entries
     * for the id are purged only if the removal succeeds. This method does not refresh the view
     * model, so callers do that themselves.
     */
    private fun removeEECert(id: String) {
        EECertificates.get(id).also { cert ->
            if (cert != null) {
                val profiles = cert.profilesIterator
                while (profiles.hasNext()) {
                    val item = profiles.next()
                    ApplicationLog.writeLine(
                        ApplicationLog.LogLevel.Info,
                        getString(R.string.applog_cert_prof_remove, item.name, cert.toString())
                    )
                }

                if (EECertificates.remove(id, false)) {
                    // Cleanup datastore data
                    SecureSdDataStore.removeUsingCertId(id)

                    ApplicationLog.writeLine(
                        ApplicationLog.LogLevel.Info,
                        getString(R.string.applog_cert_remove, cert.toString())
                    )
                    showSnackbar(R.string.certificates_remove_confirm)
                }
            }
        }
    }

    override fun onPasswordInputDialogComplete(tag: String, value: String?) {
        if ("cert_import" == tag) {
            // The password is first checked against the staged file. A wrong password shows the
            // import error without trying the import.
            if (CertificateImporter.checkImportPassword(value!!)) {
                try {
                    importCertificate(value)
                }
                catch (e: Exception) {
                    showSnackbar(R.string.certificates_unknown_error)
                }
            } else {
                showSnackbar(R.string.certificates_import_error)
            }

            // The staged file is dropped whatever the outcome, so a new attempt needs a new pick.
            CertificateImporter.removeTemp()
        }
    }

    override fun onPasswordInputDialogCancelled(tag: String) {
        if (tag == "cert_import") {
            CertificateImporter.removeTemp()
        }
    }

    private fun selectCertificate() {
        // Passed as EXTRA_MIME_TYPES, so pickers that honour the extra offer all four types even
        // though the primary type is PKCS#12 only.
        val mimeTypes = arrayOf(
            "application/x-pkcs12", // .p12
            "application/x-pem-file", // .pem & .cer
            "application/x-x509-user-cert", // .crt
            "application/x-x509-ca-cert" // .cer
        )

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "application/x-pkcs12"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

        certificateChooser.launch(intent)
    }

    /**
     * A null password means the PEM path. For PEM, the private key is looked up by scanning CSRs
     * for one whose public key matches the first certificate. The last match wins, and any error
     * leaves the key null. A null key makes the import a CA certificate. An empty PEM chain throws
     * before the try block, so the exception reaches onResumeFragments.
     */
    private fun importCertificate(password: String?) {
        var csr: CSR? = null
        val result: Pair<PrivateKey?, List<X509Certificate>> =
            if (password == null) {
                val chain = CertificateImporter.importPEMTemp()
                if (chain.isEmpty()) throw PEMImportFailedException()
                Pair(
                    try {
                        for (candidate in CSRs) {
                            if (candidate.isMatchingPublicKey(chain.first().publicKey)) {
                                csr = candidate
                            }
                        }
                        csr?.keyPair?.private
                    } catch (e: Exception) {
                        null
                    },
                    chain
                )
            } else {
                // The PKCS#12 path returns the key and the chain together.
                CertificateImporter.importP12Temp(password)
            }

        // Reached when the PKCS#12 path returns no certificates.
        if (result.second.isEmpty()) {
            showSnackbar(R.string.certificates_unknown_error)
            return
        }

        try {
            // Throws exception if SKID can't be extracted.
            if (result.second[0].SKID.isEmpty()) {
                throw CertificateImporter.CertificateNoSKIDException()
            }

            // If private key extracted, then we have a EE certificate.
            val duplicateID = if (result.first != null) {
                // EE certificate
                // Throws exception if AKID can't be extracted.
                if (result.second[0].AKID.isEmpty()) {
                    throw CertificateImporter.EECertificateNoAKIDException()
                }

                // An end-entity certificate counts as a duplicate when an existing one has an
                // equal subject DN and the same AKID. CA certificates are never matched here.
                EECertificates.firstOrNull {
                    certificateDNsEqual(it.subjectInfo, result.second[0].subjectDN.toString()) && it.AKID == result.second[0].AKID
                }?.id
            }
            else {
                // CA certificate
                null
            }

            if (duplicateID == null) {
                saveCertificate(result.first, result.second, null, csr?.id)
            }
            else {
                // Import failed because the cert already exists in system.
                viewModel.onActivityResultReplaceCert = CertificatesActivityViewModel.ActivityResultCertType(result.first, result.second, csr ?.id)
                val dialog = ConfirmInputDialog.newInstance("replace_cert", duplicateID, null)
                dialog.show(supportFragmentManager, "replace_cert")
            }
        } catch (e: CertificateImporter.CertificateNoSKIDException) {
            showSnackbar(R.string.certificates_skid_error)
        } catch (e: CertificateImporter.EECertificateNoAKIDException) {
            showSnackbar(R.string.certificates_ee_akid_error)
        } catch (e: Exception) {
            showSnackbar(R.string.certificates_unknown_error)
        }
    }

    /**
     * Records why an unlock was requested. onUnlocked acts on it once and resets it to NONE, so
     * unlock results with no pending reason are ignored.
     */
    private enum class UnlockReason {
        NONE,
        IMPORT,
        CSR
    }
    private var unlockReason = UnlockReason.NONE

    private fun requestToUnlock() {
        // Marks the screen busy until onUnlocked or onResume clears the flag.
        viewModel.waiting = true
        SecureSdBroadcaster.requestUnlock()
    }

    override fun onUnlocked(unlocked: Boolean) {
        viewModel.waiting = false

        when (unlockReason) {
            UnlockReason.IMPORT -> {
                unlockReason = UnlockReason.NONE

                if (unlocked) {
                    selectCertificate()
                }
                else {
                    showSnackbar(getString(R.string.certificates_private_key_store_locked))
                }
            }

            UnlockReason.CSR -> {
                unlockReason = UnlockReason.NONE

                if (unlocked) {
                    showCSRActivity(CSRActivityMode.New, null)
                }
                else {
                    showSnackbar(getString(R.string.certificates_private_key_store_locked))
                }
            }

            else -> {

            }
        }
    }

    /**
     * importCertChain returns the stored id. Any CSR with that id is then dropped and its result
     * ignored. The id is looked up in both the EE and CA stores to pick the log text and the tab
     * to show. The lock-screen warning follows a successful import only, while the pending replace
     * result is cleared on every path, including failures.
     */
    private fun saveCertificate(key: PrivateKey?, chain: List<X509Certificate>, replaceCertId: String?, csrId: String?) {
        try {
            val certId = CertificateImporter.importCertChain(chain, key, replaceCertId, csrId)

            CSRs.remove(certId)
            viewModel.update()
            invalidateOptionsMenu()

            EECertificates.get(certId)?.let { cert ->
                ApplicationLog.writeLine(
                    ApplicationLog.LogLevel.Info,
                    getString(R.string.applog_cert_import, cert.toString())
                )
                goToTab(CertItemType.EECertificate)
                showSnackbar(R.string.applog_cert_import_snack)
            }
            CACertificates.get(certId)?.let { cert ->
                ApplicationLog.writeLine(
                    ApplicationLog.LogLevel.Info,
                    getString(R.string.applog_ca_cert_import, cert.toString())
                )
                goToTab(CertItemType.CACertificate)
                showSnackbar(R.string.applog_ca_cert_import_snack)
            }
            showLockScreenWarning()
        }
        catch (e: CertificateImporter.CertificateDuplicateException) {
            showSnackbar(R.string.certificates_duplicate_error)
        } catch (e: CertificateImporter.EECertificateExpiredException) {
             showSnackbar(R.string.certificates_expired_error)
        } catch (e: CertificateImporter.CACertificateExpiredException) {
            showSnackbar(R.string.certificates_expired_error)
        } catch (e: CertificateImporter.EECertificateKeyUsagesException) {
            showSnackbar(R.string.certificates_ee_key_usages_error)
        } catch (e: CertificateImporter.EECertificateExtKeyUsagesException) {
            showSnackbar(R.string.certificates_ee_ext_key_usages_error)
        } catch (e: CertificateImporter.EECertificateSubjectException) {
            showSnackbar(R.string.certificates_ee_subject_error)
        } catch (e: CertificateImporter.EECertificateUnknownIssuerException) {
            showSnackbar(R.string.certificates_ee_unknown_issuer_error)
        } catch (e: CertificateImporter.EECertificateNoKeyException) {
            showSnackbar(R.string.certificates_ee_no_key_error)
        } catch (e: CertificateImporter.CACertificateKeyUsagesException) {
            showSnackbar(R.string.certificates_ca_key_usages_error)
        } catch (e: CertificateImporter.CACertificateNotYetValidException) {
            showSnackbar(R.string.certificates_ca_not_yet_valid_error)
        } catch (e: CertificateImporter.CACertificateConstraintsException) {
            showSnackbar(R.string.certificates_ca_constraints_error)
        } catch (e: CertificateImporter.CACertificateNoRootException) {
            showSnackbar(R.string.certificates_ca_no_root_error)
        }  catch (e: CertificateImporter.CACertificateSKIDCollision) {
            showSnackbar(R.string.certificates_ca_skid_collision)
        } catch (e: CertificateImporter.CACertificateOlderException) {
            showSnackbar(R.string.certificates_ca_older)
        } catch (e: Exception) {
            showSnackbar(R.string.certificates_unknown_error)
        }

        viewModel.onActivityResultReplaceCert = null
    }

    private fun showLockScreenWarning() {
        // Shown as an indefinite snackbar whose action dismisses it, so the user must acknowledge
        // that the device is unsecured.
        if (!isDeviceSecure(this)) {
            showSnackbar(
                R.string.certificates_device_unsecured,
                Snackbar.LENGTH_INDEFINITE,
                R.string.certificates_device_unsecured_action) {
                dismissSnackbar()
            }
        }
    }

    private fun showCSRActivity(mode: CSRActivityMode, ee_cert_id: String?) {
        // The result comes back through the csrActivity callback, whatever the mode.
        val csrActivityIntent = CSRActivity.newInstance(this, mode, ee_cert_id)
        csrActivity.launch(csrActivityIntent)
    }

    /**
     * Both EE import and CSR creation need the private key store, so when the secure data store is
     * in use they wait for an unlock first. CA import goes straight to the file picker.
     */
    override fun onAdd(type: CertItemType) {
        when (type) {
            CertItemType.EECertificate -> {
                if (SecureSdDataStore.useSecureSdDataStore()) {
                    unlockReason = UnlockReason.IMPORT
                    requestToUnlock()
                }
                else {
                    selectCertificate()
                }
            }

            CertItemType.CACertificate -> {
                selectCertificate()
            }

            CertItemType.CSR -> {
                if (SecureSdDataStore.useSecureSdDataStore()) {
                    unlockReason = UnlockReason.CSR
                    requestToUnlock()
                }
                else {
                    showCSRActivity(CSRActivityMode.New, null)
                }
            }
        }
    }

    override fun onRemove(type: CertItemType, id: String) {
        // These tags must match the branches of onConfirmDialogSelection.
        val dialogType = when (type) {
            CertItemType.EECertificate -> "remove_cert"
            CertItemType.CACertificate -> "remove_ca_cert"
            CertItemType.CSR -> "remove_csr"
        }

        val dialog = ConfirmInputDialog.newInstance(dialogType, id, null)
        dialog.show(supportFragmentManager, dialogType)
    }

    override fun onClone(ee_cert_id: String) {
        showCSRActivity(CSRActivityMode.Clone, ee_cert_id)
    }

    override fun onRenew(ee_cert_id: String) {
        showCSRActivity(CSRActivityMode.Renew, ee_cert_id)
    }

    /**
     * The CSR's file name is offered as the suggested document name. An unknown id does nothing.
     */
    override fun onExport(csr_id: String) {
        val csr = CSRs.get(csr_id)
        if (csr != null) {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "application/pkcs10" // .csr
            intent.putExtra(Intent.EXTRA_TITLE, csr.fileName)

            exportCsrId = csr_id

            csrExport.launch(intent)
        }
    }

    private fun goToTab(tab_type: CertItemType) {
        // Relies on the same match between enum ordinals and tab positions as the adapter.
        goToTab(tab_type.ordinal)
    }

    private fun goToTab(tab: Int) {
        // getTabAt returns null for an index out of range, in which case nothing is selected.
        currentTab = binding.tabsCertificates.getTabAt(tab)
        currentTab?.select()
    }

    /**
     * Works from a CSR id alone, so it reads the CSR from the shared CSRs store. Fails if the id
     * is unknown or if key or request generation throws. If generateP10CSR returns null, the job
     * still succeeds but writes no file.
     */
    class KeyGeneratorWorker(ctx: Context, params: WorkerParameters) :
        CoroutineWorker(
            ctx,
            params
        )
    {
        companion object {
            const val INPUT_CSR_ID = "input_csr_id"
            const val TAG_KEY_GEN = "key_gen_tag"
        }

        override suspend fun doWork(): Result {
            val id = inputData.getString(INPUT_CSR_ID)

            val csr = CSRs.get(id)?: return Result.failure()

            try {
                generateCSRKeyPair(csr)
            }
            catch (e: Exception) {
                return Result.failure()
            }

            try {
                val p10Csr = generateP10CSR(csr)
                if (p10Csr != null) {
                    val file = File(getCSRsPath())
                    // Creates the CSR directory on first use.
                    file.mkdirs()

                    val csrFile = File(file, csr.fileName)
                    val encodedCSR = p10Csr.encoded

                    // Header, encoded body and footer are joined with no line break added before
                    // the footer.
                    csrFile.writeText("-----BEGIN CERTIFICATE REQUEST-----\n${encodedCSR.encodeToCFBase64String()}-----END CERTIFICATE REQUEST-----")
                }
            }
            catch (e: Exception) {
                return Result.failure()
            }

            return Result.success()
        }
    }

    /**
     * The job's result is observed through LiveData tied to the owner, so it is handled only while
     * that lifecycle is active. On success the list is refreshed. On failure or cancellation the
     * CSR entry is removed so that no request without a key stays listed.
     */
    private fun startKeyGeneratorWorker(ctx: Context, owner: LifecycleOwner, csr_id: String, view_model: CertificatesActivityViewModel) {
        val workManager = WorkManager.getInstance(ctx)

        val request: WorkRequest = OneTimeWorkRequestBuilder<KeyGeneratorWorker>()
            .addTag(KeyGeneratorWorker.TAG_KEY_GEN)
            .setInputData(
                workDataOf(KeyGeneratorWorker.INPUT_CSR_ID to csr_id)
            )
            .build()

        workManager.enqueue(request)

        workManager.getWorkInfoByIdLiveData(request.id).observe(owner) { workInfo: WorkInfo? ->
            if (workInfo != null) {
                // Enqueued, running and blocked states are ignored, so each request ends in at
                // most one snackbar.
                when (workInfo.state) {
                    WorkInfo.State.SUCCEEDED -> {
                        view_model.update()
                        showSnackbar(R.string.certificates_csr_complete)
                    }

                    WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                        CSRs.remove(csr_id)
                        view_model.update()
                        showSnackbar(R.string.certificates_csr_error)
                    }

                    else -> {

                    }
                }
            }
        }
    }
}
