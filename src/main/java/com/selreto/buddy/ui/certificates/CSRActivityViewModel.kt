/*
 * Holds the CSR screen's state: the chosen key algorithm, its key length or curve, and the list of
 * distinguished-name field models. The backing list is edited in place and then reassigned to
 * _dnFields so that observers are notified. changes records any edit, and getErrors reports
 * whether any field has a validation message.
 */
package com.selreto.buddy.ui.certificates

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.ViewModel
import com.selreto.buddy.R
import com.selreto.buddy.datasets.certificates.BasicCertificate.KeyAlgorithmType
import com.selreto.buddy.datasets.certificates.CSR
import com.selreto.roadwarrior.core.RoadWarriorApplication

class CSRActivityViewModel : ViewModel() {

    val algorithm: MutableLiveData<KeyAlgorithmType> by lazy { MutableLiveData<KeyAlgorithmType>(KeyAlgorithmType.RSA) }
    /**
     * Chooses the label for the size option: EC selects the curve label, while RSA and any other
     * type select the key length label.
     */
    val algorithmText: LiveData<String> = algorithm.map { value: KeyAlgorithmType ->
        RoadWarriorApplication.GetApplicationContext().getString(if (value == KeyAlgorithmType.EC) R.string.csr_prop_curve else R.string.csr_prop_key_len)
    }
    val algorithmKeyLength: MutableLiveData<String> by lazy { MutableLiveData<String>(CSR.keyAlgorithmKeyLengths[0]) }
    /**
     * Defaults to the third curve, so keyAlgorithmCurves needs at least three entries or the first
     * access throws.
     */
    val algorithmCurve: MutableLiveData<String> by lazy { MutableLiveData<String>(CSR.keyAlgorithmCurves[2]) }
    private val dnFieldsList: MutableList<CSRItemViewModel> = mutableListOf()
    private val _dnFields by lazy { MutableLiveData<MutableList<CSRItemViewModel>>(dnFieldsList) }
    val dnFields: LiveData<MutableList<CSRItemViewModel>>
        get() = _dnFields

    var changes: Boolean = false
        private set

    fun setList(list: MutableList<CSRItemViewModel>) {
        dnFieldsList.clear()
        dnFieldsList.addAll(list)
        _dnFields.value = dnFieldsList
    }

    fun getField(name: String): CSRItemViewModel? {
        return dnFieldsList.find { it.Name.equals(name, ignoreCase = true) }
    }

    fun setSpinner(name: String, value: String) {
        val field = getField(name)
        if (field != null) {
            // Only a real change sets the changes flag and notifies observers, and names with no
            // matching field are ignored.
            if (field.itemValue != value) {
                field.itemValue = value
                changes = true
                _dnFields.value = dnFieldsList
            }
        }
    }

    fun setChanged(){
        changes = true
    }

    fun getErrors(): Boolean {
        dnFieldsList.forEach {
            if (it.itemError != ""){
                return true
            }
        }
        return false
    }
}
