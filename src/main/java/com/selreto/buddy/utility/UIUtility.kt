package com.selreto.buddy.utility

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.selreto.buddy.R
import com.selreto.buddy.pki.CertificateValidation.ExpiryType
import java.util.Date

/**
 * Hide FAB without animation
 */
fun hideFABWithoutAnimation(fab: FloatingActionButton) {
    // Zero scale lets a later showFAB grow from nothing. isEnabled doubles as the visibility state
    // that showFAB checks.
    fab.scaleX = 0f
    fab.scaleY = 0f
    fab.hide()
    fab.isEnabled = false
}

/**
 * Show FAB with show or hide animation depending on current state
 */
fun showFAB(fab: FloatingActionButton, visible: Boolean) {
    // isEnabled holds the target state, so asking for the state the button already has starts no
    // animation.
    if (visible == fab.isEnabled) return
    if (visible) {
        // The button is enabled and shown before it scales up, so the growth is visible.
        fab.isEnabled = true
        fab.show()
        fab
            .animate()
            .scaleY(1f)
            .scaleX(1f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    fab.show()
                    fab.isEnabled = true
                }
            })
    } else {
        // The button is disabled at once, so a show asked for during the shrink is not ignored.
        // It is hidden only after it has shrunk to zero, so the shrink stays on screen.
        fab.isEnabled = false
        fab
            .animate()
            .scaleY(0f)
            .scaleX(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    fab.hide()
                    fab.isEnabled = false
                }
            })
    }
}

/**
 * Initialize spinner. If list is empty the spinner is disabled
 */
fun <T> initSpinner(
    spinner: Spinner,
    items: Set<T>,
    selected: Int = 0,
    listener: AdapterView.OnItemSelectedListener? = null
) {
    // An adapter is set even for an empty set, so the spinner never keeps items from an earlier
    // call.
    val adapter = ArrayAdapter<T>(spinner.context, android.R.layout.simple_spinner_item)
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    spinner.adapter = adapter
    if (items.isEmpty()) spinner.isEnabled = false
    else {
        spinner.isEnabled = true
        adapter.addAll(items)
        // Indexes follow the set's iteration order. An out-of-range value falls back to the first
        // item, e.g. selected 5 with 3 items selects index 0.
        spinner.setSelection(if (selected in 0 until items.size) selected else 0)
    }
    spinner.onItemSelectedListener = listener
    adapter.notifyDataSetChanged()
}

/**
 * Log a row to the Logger View
 */
fun logRow(ctx: Context, timestamp: String, value: String, extended: Boolean): String {
    val builder = StringBuilder()
    if (extended)
        // %X of an ARGB colour gives eight hex digits, and substring(2) drops the alpha byte, e.g.
        // FF3366CC becomes 3366CC. This needs an alpha of at least 0x10.
        builder.append("<font color=\"#${String.format("%X", ContextCompat.getColor(ctx, R.color.colorWebViewLabel)).substring(2)}\">$timestamp</font>")
    // Every row ends with <br> and CRLF, so rows can be concatenated into one HTML block.
    builder.append("<font color=\"#${String.format("%X", ContextCompat.getColor(ctx, R.color.colorWebViewText)).substring(2)}\">$value</font><br>\r\n")
    return builder.toString()
}

/**
 * Build a labelled table row, as HTML or as plain text
 */
fun tableRow(
    ctx: Context,
    @StringRes name_id: Int,
    value: String,
    html_format: Boolean
): String =
    if (html_format) {
        // The %% yields a literal percent sign for width="40%".
        String.format(
            "<tr><td width=\"40%%\"><font color=\"#%s\"><small>%s</small></font></td> <td><font color=\"#%s\"><small>%s</small></font></td></tr>\r\n",
            String.format("%X", ContextCompat.getColor(ctx, R.color.colorWebViewLabel)).substring(2),
            ctx.getString(name_id),
            String.format("%X", ContextCompat.getColor(ctx, R.color.colorWebViewText)).substring(2),
            value
        )
    } else {
        String.format("%s: %s\r\n", ctx.getString(name_id), value)
    }


/**
 * Build a labelled date row, coloured by expiry state when formatted as HTML
 */
fun tableRow(
    ctx: Context,
    @StringRes name_id: Int,
    value: Date,
    expiry: ExpiryType,
    html_format: Boolean
): String =
    if (html_format) {
        // Only Warn and Expired change the colour. Every other expiry state uses the normal text
        // colour.
        val color: String = when (expiry) {
            ExpiryType.Warn -> String.format("%X", ContextCompat.getColor(ctx, R.color.colorTextWarning)).substring(2)
            ExpiryType.Expired -> String.format("%X", ContextCompat.getColor(ctx, R.color.colorTextError)).substring(2)
            else -> String.format("%X", ContextCompat.getColor(ctx, R.color.colorWebViewText)).substring(2)
        }
        String.format(
            "<tr><td width=\"40%%\"><font color=\"#%s\"><small>%s</small></font></td> <td>%s</td></tr>\r\n",
            String.format("%X", ContextCompat.getColor(ctx, R.color.colorWebViewLabel)).substring(2),
            ctx.getString(name_id),
            String.format("<font color=\"#%s\"><small>%s</small></font>", color, displayDateFormat.format(value))
        )
    } else {
        // Plain text uses the Date's default toString, not the display date format.
        String.format("%s: %s\r\n", ctx.getString(name_id), value)
    }

/**
 * Build an unlabelled table row, as HTML or as plain text
 */
fun tableRow(ctx: Context?, value: String?, html_format: Boolean): String =
    if (html_format) {
        // ctx may be null only when html_format is false. In plain text, a null value prints as
        // "null".
        String.format("<tr><td><font color=\"#%s\"><small>%s</small></font></td>\r\n",
            String.format("%X", ContextCompat.getColor(ctx!!, R.color.colorWebViewText)).substring(2),
            value)
    } else
        String.format("%s\r\n", value)
