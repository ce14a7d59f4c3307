/*
 * Base activity that shows Material snackbars over the subclass's coordinatorLayout. Every public
 * overload funnels into the private showSnackbar, which first dismisses any tracked indefinite
 * snackbar and then builds and shows the new one. Only snackbars shown with LENGTH_INDEFINITE are
 * remembered in permanentSnackBar, so dismissSnackbar removes only those, while timed ones close
 * on their own.
 */
package com.selreto.buddy.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.selreto.buddy.R

abstract class BuddyAppCompatActivity : AppCompatActivity() {
    
    /**
     * Read on every show, so a subclass that leaves it null gets a NullPointerException from
     * showSnackbar.
     */
    protected var coordinatorLayout: CoordinatorLayout? = null  // Must be set in all child classes
    private var permanentSnackBar: Snackbar? = null

    fun showSnackbar(msg: String) {
        showSnackbar(msg, Snackbar.LENGTH_LONG,0,null)
    }

    fun showSnackbar(msgResId: Int) {
        val msg = getString(msgResId)
        showSnackbar(msg, Snackbar.LENGTH_LONG,0,null)
    }

    fun showSnackbar(msgResId: Int, length: Int, actionId: Int, listener: View.OnClickListener) {
        val msg = getString(msgResId)
        showSnackbar(msg, length, actionId, listener)
    }

    private fun showSnackbar(msg: String, length: Int, actionId: Int,
                             listener: View.OnClickListener?) {

        val layout = coordinatorLayout
        if(layout == null) {
            throw NullPointerException("When using showSnackbar(), coordinatorLayout cannot be null")
        }

        dismissSnackbar()
        val snackbar = Snackbar.make(layout, msg, length)
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorButton))
        val snackbarView = snackbar.view
        // Lets long messages wrap to as many as five lines instead of being cut short.
        val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!
        textView.maxLines = 5

        // The overloads that take only a message pass a null listener and action id 0, so their
        // snackbars have no action button.
        if(listener != null) {
            snackbar.setAction(actionId, listener)
        }
        snackbar.show()

        if(length == Snackbar.LENGTH_INDEFINITE)
            permanentSnackBar = snackbar

    }

    fun dismissSnackbar() {
        val snackbar = permanentSnackBar
        if (snackbar != null) {
            snackbar.dismiss()
            permanentSnackBar = null
        }
    }
}
