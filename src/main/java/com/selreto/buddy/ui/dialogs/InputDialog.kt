package com.selreto.buddy.ui.dialogs

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selreto.buddy.R

/**
 * Base class for input dialogs used by the application.
 *
 * Works almost the same as a normal androidx.fragment.app.DialogFragment, except there is a
 * builder utility to populate the arguments and there is a common internal tag and an exception
 * raised when the internal tag is unknown.
 *
 * It shows a [MaterialAlertDialogBuilder] dialog over the current focused window. The companion
 * methods build the argument bundle for the DialogFragment.
 */
abstract class InputDialog : DialogFragment()
{
    /**
     * This is set only when arguments exist. A fragment created without arguments throws on first
     * read.
     */
    lateinit var dialogTag: String // Tag for what kind of dialog this is.
    /**
     * This is filled from ARGS_CERT_ID, and inputProfileID from ARGS_PROFILE_ID.
     */
    var inputCertID: String? = null
    var inputProfileID: String? = null

    companion object {
        /**
         * These keys are shared by both factory methods and createDialog, so renaming one must
         * cover all three.
         */
        private const val ARGS_TAG = "tag"
        private const val ARGS_CERT_ID = "id1"
        private const val ARGS_PROFILE_ID = "id2"
        
        /**
         * This factory method allows parent activity to initialize InputDialog
         * fragment, in a single way, as it fills arguments.
         */
        fun newInstanceParent(tagIn: String, certIdIn: String, profileIdIn: String?): Bundle {
            val args = Bundle()
            args.putString(ARGS_TAG, tagIn)
            args.putString(ARGS_CERT_ID, certIdIn)
            // A null profile ID is stored as null and reads back as null.
            args.putString(ARGS_PROFILE_ID, profileIdIn)
            return args
        }


        /**
         * This factory method allows parent activity to initialize InputDialog
         * fragment, in a single way, as it fills arguments.
         */
        fun newInstanceParent(tagIn: String): Bundle {
            // No ID keys are written, so both IDs read back as null.
            val args = Bundle()
            args.putString(ARGS_TAG, tagIn)
            return args
        }
        
    }

    // Falls back to a placeholder dialog when the tag is unknown.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Only InputDialogException is turned into the placeholder; any other exception
        // propagates.
        return try {
            createDialog(savedInstanceState)
        } catch (e: InputDialogException) {
            var builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AppTheme_AlertDialog))
            builder.setMessage(R.string.placeholder)
            builder.create()
        }
    }

    /**
     * Called from [onCreateDialog] to build the dialog. Reads the arguments; subclasses override it
     * to build their own dialog.
     */
    open fun createDialog(savedInstanceState: Bundle?): Dialog {
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AppTheme_AlertDialog))
        arguments?.let {
            // A missing tag becomes "", which matches no known tag and leads to the placeholder.
            dialogTag = it.getString(ARGS_TAG) ?: ""
            inputCertID = it.getString(ARGS_CERT_ID)
            inputProfileID = it.getString(ARGS_PROFILE_ID)
        }
        // Subclasses discard this empty dialog and return their own.
        return builder.create()
    }
}
