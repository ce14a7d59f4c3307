/*
 * Collects the settings for a certificate signing request: a key algorithm with a key length or
 * curve, plus subject distinguished-name fields. The request is stored and its id is returned to
 * the caller. The mode and optional certificate id from the launching intent decide which fields
 * appear, whether they can be edited, and which values come from the existing certificate's
 * subject. onCreate reads the extras, and initViews fills the spinners and pushes the field list
 * into the view model. Observers on the view model then refresh the second spinner and the list
 * adapter. Saving validates through the view model and calls CSRs.add. Leaving with unsaved
 * changes goes through a confirm dialog whose callback finishes the activity.
 */
package com.selreto.buddy.ui.certificates

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ActivityCsrBinding
import com.selreto.buddy.datasets.CSRs
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.BasicCertificate
import com.selreto.buddy.datasets.certificates.CSR
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.certificates.decomposeDN
import com.selreto.buddy.datasets.certificates.getDnField
import com.selreto.buddy.pki.CSRTemplates
import com.selreto.buddy.ui.BuddyAppCompatActivity
import com.selreto.buddy.ui.certificates.CSRActivity.Companion.CSRActivityMode
import com.selreto.buddy.ui.dialogs.ConfirmInputDialog
import com.selreto.buddy.utility.SpinnerChangedListener
import com.selreto.buddy.utility.SpinnerListener
import com.selreto.buddy.utility.randomString
import com.selreto.roadwarrior.core.RoadWarriorApplication

/**
 * Implements the dialog listener so that the ConfirmInputDialog opened by preventExit reports its
 * answer back to onConfirmDialogSelection.
 */
class CSRActivity : BuddyAppCompatActivity(),
                    ConfirmInputDialog.ConfirmInputDialogListener
{

    companion object
    {

        // Key of the result extra that saveAndExit sets with the new request id; it is public so
        // callers can read the result.
        const val ARG_CSR_ID = "csr_id"
        private const val ARG_MODE = "csr_mode"
        private const val ARG_EXISTING_CERT_ID = "existing_cert_id"

        // The mode travels as its enum name and is parsed with valueOf in onCreate. Renew and
        // Clone need an id that resolves in EECertificates, because initViews dereferences
        // existingCert with !! in those modes.
        @JvmStatic
        fun newInstance(ctx : Context, mode : CSRActivityMode, cert_id : String?) : Intent
        {
            val intent = Intent(ctx, CSRActivity::class.java)
            intent.putExtra(ARG_MODE,mode.name)
            intent.putExtra(ARG_EXISTING_CERT_ID,cert_id)
            return intent
        }

        enum class CSRActivityMode
        {
            New, Renew, Clone
        }
    }

    private lateinit var binding : ActivityCsrBinding
    // Obtained through viewModels(), so it outlives a configuration change. When onCreate runs
    // again, buildItem reads the values already held here before looking at the certificate.
    private val viewModel : CSRActivityViewModel by viewModels()
    // initialised in onCreate
    @Suppress("JoinDeclarationAndAssignment")
    private lateinit var mode : CSRActivityMode
    // Stays null when no certificate id is passed or the lookup finds nothing; only New mode
    // tolerates that.
    private var existingCert: EECertificate? = null
    private lateinit var adapter : CSRDNAdapter

    // Shared by both property spinners, so any spinner change marks the view model as changed and
    // makes preventExit ask before leaving.
    private val changeListener = object : SpinnerChangedListener
    {
        override fun onChanged()
        {
            viewModel.setChanged()
        }
    }

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_csr)
        binding.csrActivityViewModel = viewModel
        binding.lifecycleOwner = this

        // A missing mode extra falls back to New, while a name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        val csrModeStr = intent.extras?.getString(ARG_MODE) ?: CSRActivityMode.New.name
        mode = CSRActivityMode.valueOf(csrModeStr)
        existingCert = EECertificates.get(intent.extras?.getString(ARG_EXISTING_CERT_ID))

        initViews()

        this.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = getString(R.string.title_activity_csr)
        }
        coordinatorLayout = binding.coordinatorLayoutCsr

        // Stays enabled, so it handles every back press. When preventExit shows the dialog, the
        // activity stays open; otherwise it finishes as cancelled.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true)
        {
            override fun handleOnBackPressed()
            {
                if (!preventExit())
                {
                    val intent = Intent()
                    setResult(Activity.RESULT_CANCELED, intent)
                    finish()
                }
            }
        })
    }

    // fills the spinner with the given items, selects the given index (or the first item) and binds the selection
    private fun <T> Spinner.setSpinnerAdapter(
        items : Set<T>?,
        values : Array<T>?,
        liveData : MutableLiveData<T>?,
        listener : SpinnerChangedListener?,
        selection : Int?)
    {
        // Null items are treated as empty. A selection listener is only built when values,
        // liveData and listener are all given; otherwise null is assigned at the end, which
        // removes any earlier listener.
        val set = items ?: emptySet()
        val itemSelectedListener : AdapterView.OnItemSelectedListener? =
            if (values != null && liveData != null && listener != null)
                SpinnerListener(values, liveData, listener)
            else
                null
        val arrayAdapter = ArrayAdapter<T>(context, android.R.layout.simple_spinner_item)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        this.adapter = arrayAdapter
        if (set.isEmpty())
        {
            isEnabled = false
        }
        else
        {
            arrayAdapter.addAll(set)
            // Kotlin's toSet keeps insertion order, so a position in the set matches the same
            // position in the values array. A null or out-of-range index selects the first item,
            // for example the -1 that indexOfFirst returns when nothing matches.
            setSelection(if (selection != null && selection >= 0 && selection < set.size) selection else 0)
        }
        onItemSelectedListener = itemSelectedListener
        arrayAdapter.notifyDataSetChanged()
    }

    private fun initViews()
    {
        setSupportActionBar(binding.toolbarCsr)

        // The enum ordinal doubles as the spinner position because the set and array are built
        // from values() in declaration order. Without a certificate the first constant is chosen.
        val algIndex = existingCert?.keyAlgorithm?.ordinal ?:0

        binding.headerCsrProperties.textListHeader.text = getString(R.string.csr_heading_properties)
        binding.inputCsrPropAlg.setSpinnerAdapter(
            BasicCertificate.KeyAlgorithmType.values().toSet(),
            BasicCertificate.KeyAlgorithmType.values(),
            viewModel.algorithm,
            changeListener,
            algIndex
        )

        // Renew keeps the existing certificate's algorithm, so the choice is locked.
        if (mode == CSRActivityMode.Renew)
            binding.inputCsrPropAlg.isEnabled = false

        // Runs on every algorithm change and rebuilds the second spinner, switching its label and
        // its bound LiveData between key length and curve.
        viewModel.algorithm.observe(this) {
            when (it)
            {
                BasicCertificate.KeyAlgorithmType.RSA ->
                {
                    binding.textCsrPropKeyLen.text = getString(R.string.csr_prop_key_len)
                    val index = CSR.keyAlgorithmKeyLengths.indexOfFirst { s -> s == viewModel.algorithmKeyLength.value }
                    binding.inputCsrPropKeyLen.setSpinnerAdapter(
                        CSR.keyAlgorithmKeyLengths.toSet(),
                        CSR.keyAlgorithmKeyLengths.toTypedArray(),
                        viewModel.algorithmKeyLength,
                        changeListener,
                        index
                    )
                }
                BasicCertificate.KeyAlgorithmType.EC ->
                {
                    binding.textCsrPropKeyLen.text = getString(R.string.csr_prop_curve)
                    val index = CSR.keyAlgorithmCurves.indexOfFirst { s -> s == viewModel.algorithmCurve.value }
                    binding.inputCsrPropKeyLen.setSpinnerAdapter(
                        CSR.keyAlgorithmCurves.toSet(),
                        CSR.keyAlgorithmCurves.toTypedArray(),
                        viewModel.algorithmCurve,
                        changeListener,
                        index
                    )
                }
                else -> binding.inputCsrPropKeyLen.setSpinnerAdapter<String>(
                    null, null, null, null, null
                )
            }
        }

        binding.headerCsrDn.textListHeader.text = getString(R.string.csr_heading_dn)

        val layoutManager = LinearLayoutManager(this)
        binding.recyclerViewCsr.layoutManager = layoutManager

        // Forwards spinner changes and focus changes from the field rows to the view model.
        adapter = CSRDNAdapter(adapterListener = object : CSRDNAdapter.AdapterListener
        {
            override fun onSpinnerChanged(name: String, value: String)
            {
                viewModel.setSpinner(name,value)
            }
            override fun onFocusChanged()
            {
                viewModel.setChanged()
            }
        })

        binding.recyclerViewCsr.adapter = adapter


        // Renew lists only the template fields present in the existing subject, all read-only. New
        // and Clone list every template field, with Clone prefilled from the old subject.
        val list = if (mode == CSRActivityMode.Renew)
        {
            buildRenewList(existingCert!!.subjectInfo)
        }
        else
        {
            CSRTemplates.defaultTemplate.Attributes.SubjectNameFields.map { buildItem(it, existingCert?.subjectInfo) }.toMutableList()
        }

        if (mode == CSRActivityMode.New)
        {
            val dnqItem = generateDNQItem()
            // Only the first field whose name starts with "dnq", ignoring case, takes the value.
            val dnqVMItem = list.find { item -> item.Name.startsWith("dnq",true) }

            if (dnqVMItem != null)
            {
                dnqVMItem.itemValue = dnqItem.itemValue
            }
            else
            {
                list.add(dnqItem)
            }
        }
        else
        {
            // Renew and Clone carry over every dnq-prefixed value, joined with ", ". A Clone
            // without one gets a fresh qualifier, and a Renew without one gets none. As for New,
            // the value overwrites a template field whose name starts with "dnq", or is appended.
            val dnqFields = decomposeDN(existingCert!!.subjectInfo).filter { it.first.startsWith("dnq",true) }
            val dnqFieldsValue = dnqFields.joinToString(", ") { it.second }
            val dnqVMItem = list.find { item -> item.Name.startsWith("dnq",true) }

            if (dnqFieldsValue.isNotBlank())
            {
                if (dnqVMItem != null) dnqVMItem.itemValue = dnqFieldsValue else list.add(generateDNQItem(dnqFieldsValue))
            }
            else
            {
                if (mode == CSRActivityMode.Clone)
                {
                    if (dnqVMItem != null) dnqVMItem.itemValue = generateDNQItem().itemValue else list.add(generateDNQItem())
                }
            }
        }

        // The observer below hands each list the view model publishes to the adapter.
        viewModel.setList(list)

        viewModel.dnFields.observe(this) {
            adapter.submitList(it)
        }
    }

    override fun onCreateOptionsMenu(menu : Menu) : Boolean
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_csr, menu)
        return true
    }

    override fun onOptionsItemSelected(item : MenuItem) : Boolean
    {
        return when (item.itemId)
        {
            R.id.csr_save ->
            {
                saveAndExit()
                return true
            }
            android.R.id.home ->
                return preventExit() || super.onOptionsItemSelected(item)
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Fields follow the template's order, not the DN's. All DN parts whose name matches a field,
    // ignoring case, are joined with ", ", so two OU parts "A" and "B" give "A, B". Fields with no
    // value or only a blank one are left out.
    private fun buildRenewList(dn : String) : MutableList<CSRItemViewModel>
    {
        val list = mutableListOf<CSRItemViewModel>().apply {
            val allFields = CSRTemplates.defaultTemplate.Attributes.SubjectNameFields
            val parts = decomposeDN(dn)

            allFields.forEach { field ->

                val matches = parts.filter { part -> part.first.equals(field.name,true) }
                val fieldValue = matches.joinToString(", ") { p -> p.second }.takeIf { value -> value.isNotBlank() }

                fieldValue?.let { value ->
                    this.add(buildItem(field, null,  value))
                }
            }
        }

        return list
    }

    private fun buildItem(item: CSRTemplates.SubjectNameFieldType, cloneDn: String?, renewFieldVal : String? = null) : CSRItemViewModel
    {
        // Type names are compared ignoring case, and any other type becomes a plain string field.
        val itemType = if (item.type.equals("country", true)) {
            CSRItemViewModel.CSRItemViewModelType.Country
        } else if (item.type.equals("shortstring", true)) {
            CSRItemViewModel.CSRItemViewModelType.ShortString
        } else if (item.type.equals("email", true)) {
            CSRItemViewModel.CSRItemViewModelType.Email
        } else {
            CSRItemViewModel.CSRItemViewModelType.String
        }

        // take the user input value from the view model, if not there then take value from cloned or renewed cert
        val fieldValue = viewModel.getField(item.name)?.itemValue ?: cloneDn?.let{ getValue(getDnField(it, item.name)) } ?: renewFieldVal

        val vm = CSRItemViewModel(
            Name = item.name,
            Type = itemType,
            DisplayName = item.label,
            DefaultValue = item.defaultValue,
            Required = if (mode == CSRActivityMode.Renew) false else item.required,
            Editable = if (mode == CSRActivityMode.Renew) false else item.editable
        )

        // Without a value, itemValue keeps whatever the view-model item sets at construction.
        fieldValue?.let{
            vm.itemValue = fieldValue
        }

        return vm
    }

    // The default is "Android-", the device model without spaces, "-" and six random characters,
    // so a model "Pixel 7" gives "Android-Pixel7-" plus six characters. The field is named
    // "dnQualifier", so later "dnq" prefix lookups match it.
    private fun generateDNQItem(dnqIn : String? = null) : CSRItemViewModel
    {
        val dnq = dnqIn ?:(("Android-" + Build.MODEL.replace(" ", "") + "-" + randomString(6)))
        val dnqItem = CSRItemViewModel(
            Name = "dnQualifier",
            Type = CSRItemViewModel.CSRItemViewModelType.String,
            DisplayName = RoadWarriorApplication.GetApplicationContext().getString(R.string.cert_dn_dnQualifier),
            DefaultValue = dnq,
            Required =  true,
            Editable = false
        )
        dnqItem.itemValue = dnq

        return dnqItem
    }

    // All values are joined when at least one is not blank, so ["", "x"] gives ", x". An empty
    // list counts as all blank and gives null.
    private fun getValue(fieldValues: List<String>) : String?
    {
        val isBlank = fieldValues.all { it.isBlank() }
        return if (!isBlank)
            fieldValues.joinToString(", ")
        else
            null
    }

    // Returns true when unsaved changes opened the dialog, and callers then keep the activity
    // open. For the home button, true consumes the event.
    private fun preventExit() : Boolean
    {
        if (viewModel.changes)
        {
            val dialogFragment = ConfirmInputDialog.newInstance("save_csr")
            dialogFragment.show(supportFragmentManager, "save_csr")
            return true
        }
        return false
    }

    // A confirmation means the user accepts discarding the changes, so the activity ends as
    // cancelled. Declining leaves it open, and the tag and ids are not looked at.
    override fun onConfirmDialogSelection(tag : String, certID : String?, profileID : String?, confirmed : Boolean)
    {
        if (confirmed)
        {
            val intent = Intent()
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
    }

    private fun saveAndExit()
    {
        // On errors the activity stays open and only a snackbar is shown.
        if (viewModel.getErrors())
        {
            val errorsSnack = getString(R.string.csr_errors_found)
            showSnackbar(errorsSnack)
            return
        }

        // Blank fields are dropped before saving, and dnFields is expected to hold the list set in
        // initViews.
        val subjectNameFields = viewModel.dnFields.value!!.filter { !it.itemValue.isBlank() }.map { item -> CSR.SubjectNameFieldsType(item.Name, item.itemValue) }
        // Both the key length and the curve are passed as they stand, whichever algorithm is
        // chosen, and the digest is fixed to SHA-256.
        val csrId = CSRs.add(
            keyAlgorithm = viewModel.algorithm.value!!,
            rsaKeyLength = viewModel.algorithmKeyLength.value,
            eccCurve = viewModel.algorithmCurve.value,
            messageDigest = BasicCertificate.MessageDigestType.SHA256,
            subjectNameFields = subjectNameFields
        )

        // Hands the new request id back under ARG_CSR_ID together with RESULT_OK.
        val intent = Intent()
        intent.putExtra(ARG_CSR_ID,csrId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

}
