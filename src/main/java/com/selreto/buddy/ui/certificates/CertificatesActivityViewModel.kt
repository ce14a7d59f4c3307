/*
 * Builds the certificates screen's three lists (end-entity certificates, CA certificates and CSRs)
 * as flat CertificateListItem rows. Each list is exposed as read-only LiveData backed by a private
 * MutableLiveData. A list is computed from its dataset on first access and recomputed only when
 * update() runs, so dataset changes appear only after update(). The bindable waiting flag is
 * separate state for the layout.
 */
package com.selreto.buddy.ui.certificates

import androidx.databinding.Bindable
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.selreto.buddy.BR
import com.selreto.buddy.datasets.CACertificates
import com.selreto.buddy.datasets.CSRs
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.getCAViewInfo
import com.selreto.buddy.datasets.certificates.getCSRInfo
import com.selreto.buddy.datasets.certificates.getCertificateViewInfo
import com.selreto.buddy.pki.CertificateValidation
import com.selreto.buddy.ui.ObservableViewModel

import java.security.PrivateKey
import java.security.cert.X509Certificate

class CertificatesActivityViewModel : ObservableViewModel() {

    enum class CertItemType {
        EECertificate,
        CACertificate,
        CSR
    }

    /**
     * The setter notifies data binding only on a real change, so assigning the current value again
     * triggers no rebind.
     */
    @get:Bindable
    var waiting = false
        set(value) {
            if (value != field) {
                field = value
                notifyPropertyChanged(BR.waiting)
            }
        }

    /**
     * Fields that don't apply to a type are fixed: HasEEs can be true only for CA rows, Exportable
     * only for CSR rows, and CSR rows are always Valid.
     */
    data class CertificateListItem(
        val Name: String,
        val ID: String,
        val Info: String,
        val Valid: Boolean,
        val HasEEs: Boolean,
        val Exportable: Boolean
    )

    /**
     * Lazy, so the first read of eeCertificates, or the first update(), builds the initial list
     * from the dataset.
     */
    private val _eeCertificates: MutableLiveData<List<CertificateListItem>> by lazy {
        MutableLiveData<List<CertificateListItem>>(getCerts(CertItemType.EECertificate))
    }

    val eeCertificates: LiveData<List<CertificateListItem>>
        get() = _eeCertificates

    private val _caCertificates: MutableLiveData<List<CertificateListItem>> by lazy {
        MutableLiveData<List<CertificateListItem>>(getCerts(CertItemType.CACertificate))
    }

    val caCertificates: LiveData<List<CertificateListItem>>
        get() = _caCertificates

    private val _csrs: MutableLiveData<List<CertificateListItem>> by lazy {
        MutableLiveData<List<CertificateListItem>>(getCerts(CertItemType.CSR))
    }

    val csrs: LiveData<List<CertificateListItem>>
        get() = _csrs

    /**
     * Keeps each dataset's sorted order, and toMutableList yields a new list on every call, so
     * each update() posts a fresh instance.
     */
    private fun getCerts(type: CertItemType): MutableList<CertificateListItem> {
        return when (type) {
            CertItemType.EECertificate -> {
                // A row counts as Valid for any expiry status other than Expired.
                EECertificates.getSortedSet().map { cert ->
                    CertificateListItem(
                        cert.toUniqueDisplayString(),
                        cert.id,
                        getCertificateViewInfo(cert.id),
                        CertificateValidation.getExpiryStatus(cert.expiryDate) != CertificateValidation.ExpiryType.Expired,
                        false,
                        false
                    )
                }
            }
            CertItemType.CACertificate -> {
                // HasEEs is true when findAllEEs finds at least one end-entity certificate for
                // this CA; the adapter combines it with Valid to decide whether to hide the remove
                // button.
                CACertificates.sortedSet.map { cert ->
                    CertificateListItem(
                        cert.toUniqueDisplayString(),
                        cert.id,
                        getCAViewInfo(cert.id),
                        CertificateValidation.getExpiryStatus(cert.expiryDate) != CertificateValidation.ExpiryType.Expired,
                        CACertificates.findAllEEs(cert).isNotEmpty(),
                        false
                    )
                }
            }
            CertItemType.CSR -> {
                CSRs.getSortedSet().map { csr ->
                    CertificateListItem(
                        csr.toUniqueDisplayString(),
                        csr.id,
                        getCSRInfo(csr.id),
                        true,
                        false,
                        csr.keyPair != null // only CSRs that hold a key pair can be exported
                    )
                }
            }
        }.toMutableList()
    }

    /**
     * Replaces all three values even if only one dataset changed; LiveData.value must be set on
     * the main thread.
     */
    fun update() {
        _eeCertificates.value = getCerts(CertItemType.EECertificate)
        _caCertificates.value = getCerts(CertItemType.CACertificate)
        _csrs.value = getCerts(CertItemType.CSR)
    }

    data class ActivityResultCertType(
        val key: PrivateKey?,
        val chain: List<X509Certificate>,
        val csr_id: String?
    )
    internal var onActivityResultReplaceCert: ActivityResultCertType? = null
}
