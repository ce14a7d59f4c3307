/*
 * Edits an existing profile held by a certificate, or creates a new one, through a data-bound form
 * whose view model holds the name, address, certificate, protocol and port. onCreate looks up the
 * certificate and profile from the intent extras and hands the profile to the view model. It then
 * fills three spinners whose listeners write each selection back into a view model value. Leaving
 * by back or up first compares the form with the stored profile and may ask for confirmation
 * through ConfirmInputDialog, whose answer arrives in onConfirmDialogSelection. Saving validates
 * the form, then writes into the existing profile or builds a new one, moves it to another
 * certificate if needed, and returns the certificate and profile ids.
 */
package com.selreto.buddy.ui.profiles

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ActivityProfileEditBinding
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.datasets.profiles.AlwaysOnDefault
import com.selreto.buddy.datasets.profiles.Connection
import com.selreto.buddy.datasets.profiles.Device
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.datasets.profiles.getAlwaysOnDefault
import com.selreto.buddy.datasets.profiles.setAlwaysOnDefault
import com.selreto.buddy.ui.BuddyAppCompatActivity
import com.selreto.buddy.ui.dialogs.ConfirmInputDialog
import com.selreto.buddy.utility.SpinnerListener
import java.util.Date

/**
 * The caller gets RESULT_OK with both id extras after a save, and RESULT_OK with an empty intent
 * after a confirmed removal. Other exits give RESULT_CANCELED, which carries the ids only when it
 * comes from a confirmed dialog other than removal.
 */
class ProfileEditActivity : BuddyAppCompatActivity(),
    ConfirmInputDialog.ConfirmInputDialogListener{

    private lateinit var binding: ActivityProfileEditBinding
    private val viewModel: ProfileEditActivityViewModel by viewModels()
    /**
     * Both references stay null when the editor is opened for a new profile. existingProfile is
     * only ever found through existingCert, so a non-null profile implies a non-null certificate,
     * and the `!!` uses further down rely on that.
     */
    private var existingCert: EECertificate? = null
    private var existingProfile: Profile? = null

    companion object {
        @JvmStatic
        fun newInstance(ctx: Context, cert_id: String, profile_id: String) : Intent{
            return Intent(ctx, ProfileEditActivity::class.java).apply {
                putExtra(ARG_CERT_ID, cert_id)
                putExtra(ARG_PROFILE_ID, profile_id)
            }
        }

        @JvmStatic
        fun newInstance(ctx: Context) : Intent{
            return Intent(ctx, ProfileEditActivity::class.java)
        }

        const val ARG_PROFILE_ID = "profile_id"
        const val ARG_CERT_ID = "cert_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_profile_edit)
        binding.profileEditActivityViewModel = viewModel
        // The view model must receive the profile before initViews, because the spinner start
        // positions are read from its certificate, protocol and port values.
        existingCert = EECertificates.get(intent.extras?.getString(ARG_CERT_ID))
        existingProfile = existingCert?.getProfile(intent.extras?.getString(ARG_PROFILE_ID))
        viewModel.setProfile(existingProfile)
        initViews()
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.title_activity_prof_edit)
        }
        this.coordinatorLayout = binding.coordinatorLayoutProfEdit
        // preventExit returns true when it has shown a dialog, so the activity stays open until
        // that dialog is answered.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if(!preventExit()){
                    val resultData = Intent()
                    setResult(RESULT_CANCELED, resultData)
                    finish()
                }
            }
        })
    }

    private fun initViews() {
        setSupportActionBar(binding.toolbarProfEdit)

        /** Certificate Data **/
        binding.headerProfEditCert.textListHeader.text = getString(R.string.prof_edit_section_cert)

        // The adapter is filled from a set, while the start index is searched in the original
        // list. An ID with no match gives -1, and the range check below turns that into position
        // 0.
        val certificates = viewModel.certificatesSelectorList.toSet()
        val certificatesIndex = viewModel.certificatesSelectorList.indexOfFirst { it.ID == viewModel.certificate.value?.ID }
        // The listener gets the same entries as the adapter plus the view model value, so a
        // spinner pick updates that value.
        val certificatesListener = SpinnerListener(viewModel.certificatesSelectorList.toTypedArray(), viewModel.certificate)

        ArrayAdapter<ProfileEditActivityViewModel.CertificateSelectorType>(
                binding.inputProfEditCert.context, android.R.layout.simple_spinner_item).apply{
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.inputProfEditCert.adapter = this
            // With no certificates the spinner is disabled and left empty, but the listener is
            // still attached.
            if (certificates.isEmpty())
                binding.inputProfEditCert.isEnabled = false
            else{
                addAll(certificates)
                binding.inputProfEditCert.setSelection(
                    if (certificatesIndex < 0 || certificatesIndex >= certificates.size) 0 else certificatesIndex)
            }
            binding.inputProfEditCert.onItemSelectedListener = certificatesListener
            notifyDataSetChanged()
        }

        /** Connection Data **/
        binding.headerProfEditConn.textListHeader.text = getString(R.string.prof_edit_section_conn)

        // Every enum constant is offered. Enum values are distinct and toSet keeps array order, so
        // the set positions match the indexes computed from values().
        val protocols = Connection.ProtocolType.values().toSet()
        val protocolsIndex = Connection.ProtocolType.values().indexOfFirst { it == viewModel.protocol.value }
        val protocolsListener = SpinnerListener(Connection.ProtocolType.values(), viewModel.protocol)

        ArrayAdapter<Connection.ProtocolType>(
            binding.inputProfEditProto.context, android.R.layout.simple_spinner_item).apply{
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.inputProfEditProto.adapter = this
            if (protocols.isEmpty())
                binding.inputProfEditProto.isEnabled = false
            else{
                addAll(protocols)
                binding.inputProfEditProto.setSelection(
                    if (protocolsIndex < 0 || protocolsIndex >= protocols.size) 0 else protocolsIndex)
            }
            binding.inputProfEditProto.onItemSelectedListener = protocolsListener
            notifyDataSetChanged()
        }

        // Same pattern as the protocol spinner, for the port choices.
        val ports = Connection.PortType.values().toSet()
        val portsIndex = Connection.PortType.values().indexOfFirst { it == viewModel.port.value }
        val portsListener = SpinnerListener(Connection.PortType.values(), viewModel.port)

        ArrayAdapter<Connection.PortType>(
            binding.inputProfEditPort.context, android.R.layout.simple_spinner_item).apply{
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            binding.inputProfEditPort.adapter = this
            if (ports.isEmpty())
                binding.inputProfEditPort.isEnabled = false
            else{
                addAll(ports)
                binding.inputProfEditPort.setSelection(
                    if (portsIndex < 0 || portsIndex >= ports.size) 0 else portsIndex)
            }
            binding.inputProfEditPort.onItemSelectedListener = portsListener
            notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile_edit, menu)
        return true
    }

    /**
     * Up navigation is consumed (true) whenever preventExit has opened a dialog, so the default
     * navigation does not run.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.prof_edit_remove -> {
                remove()
                true
            }
            R.id.prof_edit_save -> {
                saveAndExit()
                true
            }
            android.R.id.home -> {
                if (!preventExit())
                    super.onOptionsItemSelected(item)
                else
                    true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns true after showing a dialog, or false when the form matches the stored profile. A
     * new profile always counts as changed. Only the first connection of the first device is
     * compared. A certificate change is noticed only when the stored profile has a certificate.
     * Example: stored name "A" and form name "B" set hasChanges, which opens the "revert_prof"
     * dialog.
     */
    private fun preventExit() : Boolean{
        val hasChanges: Boolean = when {
            existingProfile == null -> true
            else -> {
                existingProfile?.let{existingProfile ->
                    var hasChanges = false
                    if (existingProfile.certificate != null && existingProfile.certificate!!.id != viewModel.certificate.value?.ID)
                        hasChanges = true
                    if (existingProfile.name != viewModel.name)
                        hasChanges = true
                    if (existingProfile.devices.any()){
                        if (existingProfile.devices.first().connections.any()){
                            if (existingProfile.devices.first().connections.first().address != viewModel.address)
                                hasChanges = true
                            if (existingProfile.devices.first().connections.first().protocol != viewModel.protocol.value)
                                hasChanges = true
                            if (existingProfile.devices.first().connections.first().port != viewModel.port.value)
                                hasChanges = true
                        }
                    }

                    return@let hasChanges
                }?: false
            }
        }

        // The dialog tag tells onConfirmDialogSelection what is being confirmed. "revert_prof"
        // carries the ids, while "save_prof" carries none because no stored profile exists yet.
        return if (hasChanges) {
            if (existingProfile != null){
                ConfirmInputDialog.newInstance("revert_prof", existingCert!!.id, existingProfile!!.id)
                    .also { it.show(supportFragmentManager, "revert_prof") }
            }else{
                ConfirmInputDialog.newInstance("save_prof")
                    .also { it.show(supportFragmentManager, "save_prof") }
            }
            true
        }else false
    }

    /**
     * Nothing happens when the user declines, so the editor stays open. "remove_prof" deletes the
     * profile. Any other confirmed tag, such as "revert_prof" or "save_prof", discards the edits
     * and finishes cancelled, passing back whatever ids the dialog carried.
     */
    override fun onConfirmDialogSelection(tag: String, certID: String?, profileID: String?, confirmed: Boolean) {
        if(confirmed) {
            when (tag) {
                "remove_prof" -> {
                    // Finishing with RESULT_OK below happens even if the certificate or profile
                    // can no longer be found or removal fails.
                    EECertificates.get(certID)?.let { ee ->
                        ee.getProfile(profileID)?.let{ profile ->
                            if (ee.removeProfile(profile.id, true)) {
                                ApplicationLog.writeLine(
                                    ApplicationLog.LogLevel.Info,
                                    getString(R.string.applog_local_prof_remove, profile.toString()))
                                // If the removed profile was the always-on default, the default
                                // moves to the first profile the certificate still yields. When
                                // none remain, the old default is left as it is.
                                getAlwaysOnDefault()?.let{ aod ->
                                    if (ee.id == aod.certId && profile.id == aod.profileId){
                                        ee.profilesIterator.let { iter ->
                                            if (iter.hasNext()) {
                                                setAlwaysOnDefault(AlwaysOnDefault(ee.id, iter.next().id))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    setResult(RESULT_OK, Intent())
                    finish()
                }
                else -> {
                    val resultData = Intent()
                    resultData.putExtra(ARG_CERT_ID, certID)
                    resultData.putExtra(ARG_PROFILE_ID, profileID)
                    setResult(RESULT_CANCELED, resultData)
                    finish()
                }
            }
        }
    }

    /**
     * A stored profile gets a removal confirmation. For a new profile, preventExit opens the
     * "save_prof" dialog instead, so nothing is finished directly.
     */
    private fun remove() {
        when {
            existingProfile != null && existingCert != null -> {
                val dialog = ConfirmInputDialog.newInstance("remove_prof", existingCert!!.id, existingProfile!!.id)
                dialog.show(supportFragmentManager, "remove_prof")
            }
            !preventExit() -> {
                setResult(RESULT_CANCELED, Intent())
                finish()
            }
        }
    }

    /**
     * An empty string from both error getters means the form is valid; any other value only shows
     * a snackbar. Missing protocol or port values fall back to UDP and P1194, both when editing
     * and when creating.
     */
    private fun saveAndExit() {
        when {
            viewModel.getNameError() == "" && viewModel.getAddressError() == "" -> {
                // The certificate is looked up again by the selected ID, so a selection whose
                // certificate can no longer be found ends in the refusal branch below.
                var chosenCert: EECertificate? = EECertificates.get(viewModel.certificate.value?.ID)
                var profID: String? = null

                if (chosenCert != null){

                    existingProfile?.let{prof->
                        prof.name = viewModel.name
                        // Profiles without devices keep their connection data; only the name and
                        // timestamp change.
                        if (prof.devices.any()) {
                            prof.devices.first().connections[0].address = viewModel.address
                            prof.devices.first().connections[0].protocol = viewModel.protocol.value ?: Connection.ProtocolType.UDP
                            prof.devices.first().connections[0].port = viewModel.port.value ?: Connection.PortType.P1194
                        }
                        prof.lastUpdate = Date()

                        // Certificate the profile belonged to before it is moved
                        val oldCert = prof.certificate
                        // If the certificate is unchanged, the edited profile only needs saving.
                        // Otherwise it is added to the chosen certificate first and then removed
                        // from the old one. Example: a profile held by X with Y selected ends up
                        // only in Y.
                        if (oldCert != null && chosenCert.id == oldCert.id)
                            chosenCert.saveProfiles()
                        else{
                            chosenCert.addProfile(prof)
                            oldCert?.removeProfile(prof.id, false)
                        }
                        profID = prof.id
                    }
                    // profID is still null only when no stored profile existed. A new profile is
                    // then built with one device holding one connection from the form.
                    if (profID == null){
                        val newProf = Profile(
                                name = viewModel.name,
                                devices = mutableListOf(
                                        Device("", mutableListOf(
                                                Connection(
                                                        viewModel.address,
                                                        viewModel.protocol.value ?: Connection.ProtocolType.UDP,
                                                        viewModel.port.value ?: Connection.PortType.P1194
                                                )))))
                        chosenCert.addProfile(newProf)
                        profID = newProf.id
                    }
                }
                else{
                    // A chosen certificate that no longer exists cannot hold the profile, so the
                    // save is refused.
                    showSnackbar(getString(R.string.prof_edit_errors_found))
                    return
                }
                // The chosen certificate id and the profile id go back to the caller so it can
                // locate the saved profile.
                Toast.makeText(applicationContext, getString(R.string.prof_edit_save_confirm), Toast.LENGTH_SHORT).show()
                val resultData = Intent()
                resultData.putExtra(ARG_CERT_ID, chosenCert.id)
                resultData.putExtra(ARG_PROFILE_ID, profID)
                setResult(RESULT_OK, resultData)
                finish()
            }
            else -> {
                showSnackbar(getString(R.string.prof_edit_errors_found))
            }
        }
    }

}
