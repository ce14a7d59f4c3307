/*
 * Builds the list of profile rows shown on the main screen and publishes it through LiveData. Each
 * row pairs a profile with its certificate's expiry status, system certificate text and info
 * string, and is marked as the default when it matches the stored always-on default. The list is
 * built the first time it is read, and rebuilt only when update is called.
 */
package com.selreto.buddy.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.selreto.buddy.datasets.profiles.getAlwaysOnDefault
import com.selreto.buddy.datasets.profiles.getInfo
import com.selreto.buddy.datasets.profiles.getProfilesSortedList
import com.selreto.buddy.datasets.profiles.getSystemCertString
import com.selreto.buddy.pki.CertificateValidation

/**
 * The [MainActivityProfilesViewModel] is used to get all profiles showed of MainActivity
 */
class MainActivityProfilesViewModel: ViewModel() {

    /**
     * Lazy, so the profile data is first loaded when profiles is first read, not when the view
     * model is created.
     */
    private val _profiles: MutableLiveData<List<ProfileListItem>> by lazy {
        MutableLiveData(loadProfiles())
    }

    val profiles: LiveData<List<ProfileListItem>> get() = _profiles

    /**
     * Turns each profile from getProfilesSortedList into one row, keeping that order; every
     * profile must have a certificate, because the non-null assertion throws otherwise.
     */
    private fun loadProfiles(): MutableList<ProfileListItem> {
        val default = getAlwaysOnDefault()
        val items = getProfilesSortedList()

        return items.map { p ->
            val cert = p.certificate!!
            // isDefault is true only when both the certificate id and the profile id match the
            // default, so the same profile with another certificate is not marked.
            ProfileListItem(
                p.toString(true),
                p.id,
                cert.id,
                CertificateValidation.getExpiryStatus(cert.expiryDate),
                getSystemCertString( p ),
                p.remote,
                getInfo( cert.id, p.id),
                cert.id == default?.certId && p.id == default.profileId)
        }.toMutableList()
    }

    /**
     * Replaces the whole list instead of patching rows; LiveData.setValue must be called on the
     * main thread.
     */
    fun update() {
        _profiles.value = loadProfiles()
    }

    data class ProfileListItem(
        /**
         * Name is the display name of the profile
         */
        val Name: String,
        val ID: String,
        val CertID: String,
        /**
         * [CertExpiry] is the status of the certificate that is used
         */
        val CertExpiry: CertificateValidation.ExpiryType,
        val SystemCert: String,
        val Remote: Boolean,
        val Info: String,
        val isDefault: Boolean
    )

}
