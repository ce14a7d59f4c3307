/*
 * Spinner listener that copies the selected array entry into a LiveData, calling an optional
 * change callback first.
 */
package com.selreto.buddy.utility

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.MutableLiveData

/**
 * Spinner item changed listener
 */
class SpinnerListener<T>(val list: Array<T>, private val receiver: MutableLiveData<T>, private val changedListener: SpinnerChangedListener? = null) :
    AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // Selecting the value already held does nothing, so neither the callback nor LiveData
        // observers fire; pos must be a valid index into list.
        if (receiver.value != list[pos]) {
            changedListener?.onChanged()
            receiver.value = list[pos]
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) { /* Not used */
    }

}
