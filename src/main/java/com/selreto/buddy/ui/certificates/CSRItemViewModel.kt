/*
 * Holds one field's definition together with its current value as an observable for data binding,
 * and derives a localized error message from that value. A changed itemValue notifies observers of
 * both itemValue and itemError, so any bound error text is recomputed after each real edit.
 */
package com.selreto.buddy.ui.certificates

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable
import com.selreto.buddy.BR
import com.selreto.buddy.R
import com.selreto.buddy.utility.isValidEmailAddress
import com.selreto.roadwarrior.core.RoadWarriorApplication

data class CSRItemViewModel(
        val Name: String,
        val Type: CSRItemViewModelType,
        val DisplayName: String,
        val DefaultValue: String,
        val Required: Boolean,
        val Editable: Boolean
    )
    : BaseObservable() {
    enum class CSRItemViewModelType {
        String,
        ShortString,
        Email,
        Country
    }

    /**
     * Starts at DefaultValue; assigning an equal string sends no notification.
     */
    @Bindable
    var itemValue = DefaultValue
        set(value) {
            if (value != field) {
                field = value
                notifyPropertyChanged(BR.itemValue)
                notifyPropertyChanged(BR.itemError)
            }
        }

    /**
     * The required check takes priority: a blank value in a Required field yields only that
     * message, and the format check runs only when the required check finds nothing.
     */
    @get:Bindable
    val itemError : String
        get() {
            val errorString = requiredError()
            return if (errorString != "") {
                errorString
            } else {
                validate()
            }
        }

    private fun requiredError(): String {
        return if (Required && itemValue.isBlank()) {
            RoadWarriorApplication.GetApplicationContext().getString(R.string.csr_dn_required_error)
        } else {
            ""
        }
    }

    private fun validate(): String {
        // Only the item named "emailAddress" is format-checked, and only when it is non-blank;
        // e.g. "abc" yields csr_dn_input_error formatted with DisplayName.
        return if (!itemValue.isBlank() && Name == "emailAddress" && !itemValue.isValidEmailAddress()) {
            RoadWarriorApplication.GetApplicationContext()
                    .getString(R.string.csr_dn_input_error, DisplayName)
        } else {
            ""
        }
    }

    /**
     * Leaves out itemValue, listing only the constructor properties.
     */
    override fun toString(): String {
        return "CSRItemViewModel(Name=$Name, Type=$Type, DisplayName=$DisplayName, DefaultValue=$DefaultValue, Required=$Required, Editable=$Editable)"
    }
}
