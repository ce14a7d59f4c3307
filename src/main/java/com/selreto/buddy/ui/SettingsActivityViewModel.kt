/*
 * Holds the editable state of a settings screen for data binding: bindable flags and proxy fields,
 * plus LiveData for the always-on profile and proxy spinners. Property setters set the dirty flag
 * changes only when the value really differs, then notify the binding by BR id. Spinner changes
 * reach the model through the set*Changed methods, which refresh the properties derived from them.
 */
package com.selreto.buddy.ui

import android.view.View
import androidx.databinding.Bindable
import androidx.lifecycle.MutableLiveData
import com.selreto.buddy.BR
import com.selreto.buddy.R
import com.selreto.buddy.datasets.profiles.getProfilesSortedList
import com.selreto.roadwarrior.core.RoadWarriorApplication

class SettingsActivityViewModel : ObservableViewModel() {
    /**
     * toString returns Name, so anything rendering this item via toString shows only the display
     * name.
     */
    data class AlwaysOnSelectorType (val Name: String, val ID: String, val CertID: String){override fun toString():String{ return Name }}
    /**
     * Each constant's toString is a localized string read from the application context.
     */
    enum class ProxyModeType { NONE, DEVICE, MANUAL; override fun toString(): String { return when (this.name) { "NONE" -> RoadWarriorApplication.GetApplicationContext().getString(R.string.settings_proxy_none); "DEVICE" -> RoadWarriorApplication.GetApplicationContext().getString(R.string.settings_proxy_device); "MANUAL" -> RoadWarriorApplication.GetApplicationContext().getString(R.string.settings_proxy_manual); else -> ""} } }
    enum class ProxyTypeType { HTTP, SOCKS5 }

    /**
     * Set by the property setters and the set*Changed methods; changesSaved clears
     * it.
     */
    var changes : Boolean = false
        private set

    @get:Bindable
    var autoUpdate : Boolean = false
        set(value) { if (value != field) { field = value; changes = true; notifyPropertyChanged(BR.autoUpdate) } }

    @get:Bindable
    var fastHunt : Boolean = true
        set(value) { if (value != field) { field = value; changes = true; notifyPropertyChanged(BR.fastHunt) } }

    val alwaysOnSelectorList = mutableListOf<AlwaysOnSelectorType>()

    /**
     * first() throws on an empty list, so this must not be read before setupViewModelSpinners
     * fills the list, whose first entry is the "none" item.
     */
    val alwaysOn by lazy { MutableLiveData(alwaysOnSelectorList.first()) }

    // Only editable while no always-on profile is selected
    @get:Bindable
    val disconnectOnSleepEnabled : Boolean
        get() = (alwaysOn.value?.ID ?: "") == ""

    /**
     * Same rule as disconnectOnSleepEnabled; a null selection also counts as no profile.
     */
    @get:Bindable
    val disconnectOnMobileDataEnabled : Boolean
        get() = (alwaysOn.value?.ID ?: "") == ""

    @get:Bindable
    var disconnectOnSleep : Boolean = false
        set(value) { if (value != field) { field = value; changes = true; notifyPropertyChanged(BR.disconnectOnSleep) } }

    @get:Bindable
    var disconnectOnMobileData : Boolean = false
        set(value) { if (value != field) { field = value; changes = true; notifyPropertyChanged(BR.disconnectOnMobileData) } }

    val proxyMode by lazy { MutableLiveData(ProxyModeType.NONE) }
    val proxyType by lazy { MutableLiveData(ProxyTypeType.HTTP) }

    /**
     * Derived from proxyMode without observing it, so it only refreshes when setProxyModeChanged
     * notifies it.
     */
    @get:Bindable
    val manualProxyVisibility: Int
        get() = if (proxyMode.value == ProxyModeType.MANUAL) View.VISIBLE else View.GONE

    @get:Bindable
    var proxyAddr : String = ""
        set(value) { if (value != field) { field = value; changes = true; notifyPropertyChanged(BR.proxyAddr) } }

    @get:Bindable
    var proxyPort : String = ""
        set(value) { if (value != field) { field = value; changes = true; notifyPropertyChanged(BR.proxyPort) } }

    /**
     * Rebuilds the selector list, then sorted profiles after the "none" entry. An always_on_id
     * matching no entry leaves alwaysOn null. proxy_mode and proxy_type are enum ordinals: 2 gives
     * MANUAL, and an out-of-range value throws.
     */
    fun setupViewModelSpinners(always_on_id:String, proxy_mode:Int, proxy_type:Int) {
        alwaysOnSelectorList.clear()
        alwaysOnSelectorList.add(AlwaysOnSelectorType(RoadWarriorApplication.GetApplicationContext().getString(R.string.settings_always_on_none),"",""))
        alwaysOnSelectorList.addAll(getProfilesSortedList().map { AlwaysOnSelectorType("Default profile: $it",it.id,it.certificateID) })
        alwaysOn.value=alwaysOnSelectorList.firstOrNull { it.ID == always_on_id }
        proxyMode.value = ProxyModeType.values()[proxy_mode]
        proxyType.value = ProxyTypeType.values()[proxy_type]
    }

    fun setChanged(){ changes = true }
    /**
     * The enabled getters depend on alwaysOn, which the binding does not track, so this
     * re-notifies them and marks the settings dirty.
     */
    fun setAlwaysOnChanged() { notifyPropertyChanged(BR.disconnectOnSleep); notifyPropertyChanged(BR.disconnectOnSleepEnabled); notifyPropertyChanged(BR.disconnectOnMobileData); notifyPropertyChanged(BR.disconnectOnMobileDataEnabled); changes = true }
    fun setProxyModeChanged() { notifyPropertyChanged(BR.manualProxyVisibility); changes = true }
    /**
     * Clears the flag after the caller has persisted the values.
     */
    fun changesSaved(){ changes=false }
}
