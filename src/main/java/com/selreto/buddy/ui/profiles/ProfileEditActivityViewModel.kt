/*
 * Backs the profile edit screen. It provides a bindable name and address, each with a validation
 * message, and LiveData for the selected certificate, protocol and port. The certificate choices
 * are built once from EECertificates when the view model is created. setProfile copies an existing
 * profile into these fields and overwrites only what the profile provides.
 */
package com.selreto.buddy.ui.profiles

import androidx.databinding.Bindable
import androidx.lifecycle.MutableLiveData

import com.selreto.buddy.BR
import com.selreto.buddy.R
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.profiles.Connection
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.ui.ObservableViewModel
import com.selreto.buddy.utility.isValidFQDN
import com.selreto.buddy.utility.isValidIPAddress
import com.selreto.roadwarrior.core.RoadWarriorApplication

class ProfileEditActivityViewModel() : ObservableViewModel() {
    /**
     * toString returns Name, so a list or spinner shows the display string, while ID links the
     * choice back to its certificate.
     */
    data class CertificateSelectorType(val Name: String, val ID: String) {
        override fun toString(): String = Name

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is CertificateSelectorType) return false

            if (Name != other.Name) return false
            if (ID != other.ID) return false

            return true
        }

        override fun hashCode(): Int {
            var result = Name.hashCode()

            result = 31 * result + ID.hashCode()

            return result
        }
    }

    /**
     * This snapshot is taken at construction, so certificates added later appear only in a new
     * view model.
     */
    private val _certificatesSelector = EECertificates.getSortedSet().map { CertificateSelectorType(it.toUniqueDisplayString(), it.id) }
    val certificatesSelectorList
        get() = _certificatesSelector

    var name: String = "Unnamed"
        @Bindable
        get
        set(value) { if (value != field) { field = value; notifyPropertyChanged(BR.name); notifyPropertyChanged(BR.nameError) } }

    @Bindable
    fun getNameError() = if (name.length < 3) {
        RoadWarriorApplication.GetApplicationContext().getString(R.string.prof_edit_name_error)
    } else {
        ""
    }


    var address: String = ""
        @Bindable
        get
        set(value) { if (value != field) { field = value; notifyPropertyChanged(BR.address); notifyPropertyChanged(BR.addressError) } }

    @Bindable
    fun getAddressError() = if (!address.isValidIPAddress() && !address.isValidFQDN()) {
        RoadWarriorApplication.GetApplicationContext().getString(R.string.prof_edit_addr_error)
    } else {
        ""
    }

    /**
     * The value is created on first access. If the certificate set is empty, first() throws
     * NoSuchElementException.
     */
    val certificate: MutableLiveData<CertificateSelectorType> by lazy {
        MutableLiveData<CertificateSelectorType>(certificatesSelectorList.first())
    }
    val protocol: MutableLiveData<Connection.ProtocolType> by lazy {
        MutableLiveData<Connection.ProtocolType>(Connection.ProtocolType.UDP)
    }
    val port: MutableLiveData<Connection.PortType> by lazy {
        MutableLiveData<Connection.PortType>(Connection.PortType.P1194)
    }

    fun setProfile(profile: Profile?) {
        if (profile != null) {
            name = profile.name

            profile.certificate?.let { cert ->
                certificate.value = _certificatesSelector.firstOrNull() { it.ID == cert.id }
            }

            // Only the first device's first connection is read; any others are ignored. Without
            // one, address, protocol and port keep their current values.
            if (profile.devices.isNotEmpty() && profile.devices.first().connections.isNotEmpty()) {
                address = profile.devices.first().connections.first().address
                protocol.value = profile.devices.first().connections.first().protocol
                port.value = profile.devices.first().connections.first().port
            }
        }
    }
}
