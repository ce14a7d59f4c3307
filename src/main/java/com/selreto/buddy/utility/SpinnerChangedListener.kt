/*
 * Callback with no arguments that SpinnerListener calls just before it stores a newly selected
 * item.
 */
package com.selreto.buddy.utility

interface SpinnerChangedListener {
    fun onChanged()
}
