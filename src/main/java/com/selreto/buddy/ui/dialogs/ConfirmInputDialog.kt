package com.selreto.buddy.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.view.ContextThemeWrapper

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.selreto.buddy.R
import com.selreto.buddy.datasets.CACertificates
import com.selreto.buddy.datasets.CSRs
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.CSR
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.pki.CertificateValidation

/**
 * Basic input dialogs for confirming an action.
 *
 * Simple dialogs for confirmation, not used to carry data, or anything else.
 *
 * To use create a new instance using the companion methods: [newInstance], set up a FragmentManager
 * and then call show on the new instance.
 */
class ConfirmInputDialog : InputDialog()
{
    /**
     * The activity receives the same tag and IDs the dialog was created with, so one callback can
     * serve every dialog. The IDs are null when the one-argument newInstance was used.
     */
    interface ConfirmInputDialogListener { // Must be implemented by the parent activity to use.
        fun onConfirmDialogSelection(tag: String, certID: String?, profileID: String?, confirmed: Boolean)
    }

    companion object {
        /**
         * Only the string values are stored in the arguments and matched in createDialog, so each
         * must stay distinct. The value need not echo the constant's name.
         */
        const val TAG_DISCARD_CSR: String = "save_csr"
        const val TAG_UPDATE_SW: String = "update_sw"
        const val TAG_CERT_WARN: String = "cert_warn"
        const val TAG_REMOVE_CERT: String = "remove_cert"
        const val TAG_REMOVE_PROFILE: String = "remove_prof"
        const val TAG_DISCARD_PROFILE: String = "save_prof"
        const val TAG_REPLACE_CERT: String = "replace_cert"
        const val TAG_REMOVE_CSR: String = "remove_csr"
        const val TAG_REMOVE_CA_CERT: String = "remove_ca_cert"
        const val TAG_REVERT_PROFILE: String = "revert_prof"

        /**
         * The cert and profile IDs are left null here, so use this form only for tags that do not
         * look anything up.
         */
        fun newInstance(tagIn: String): ConfirmInputDialog { // Initialize with arguments
            val fragment = ConfirmInputDialog()
            val args = newInstanceParent(tagIn)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(tagIn: String, certIdIn: String, profileIdIn: String?): ConfirmInputDialog { // Initialize with arguments
            val fragment = ConfirmInputDialog()
            val args = newInstanceParent(tagIn, certIdIn, profileIdIn)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The parent activity listener: see [ConfirmInputDialogListener] for details.
     */
    private var listener: ConfirmInputDialogListener? = null

    /**
     * This method will be invoked once on creation. It is used to attach the DialogFragment to the
     * listener (generally the parent activity).
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A failed cast is rethrown naming the context, so attaching to a host without the
        // interface fails at once.
        listener = try {
            context as ConfirmInputDialogListener // Set the parent activity as our listener.
        } catch (e: ClassCastException) { // Does not implement holder interface.
            throw ClassCastException("$context must implement ConfirmInputDialogListener")
        }
    }

    /**
     * This method will be invoked once on destruction. It is used to detach the DialogFragment from
     * the listener (generally the parent activity).
     */
    override fun onDetach() {
        super.onDetach()
        // After detach every callback goes through a null listener and is silently dropped.
        listener = null // Remove reference to the parent activity.
    }

    /**
     * Builds the confirmation dialog that matches the dialog tag.
     */
    override fun createDialog(savedInstanceState: Bundle?): Dialog {
        // This must run before the when below. It fills dialogTag and the IDs from the arguments,
        // and dialogTag is lateinit, so reading it earlier throws. The dialog it returns is
        // discarded.
        super.createDialog(savedInstanceState) // Will setup args etc.
        var builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AppTheme_AlertDialog))
        var title:String
        var message:String
        var cert: EECertificate?
        val profile: Profile?
        var csr: CSR?
        when (dialogTag) {
            TAG_DISCARD_CSR -> { // CSR is being created, discard it?
                title = getString(R.string.dialog_discard_csr_title)
                message = getString(R.string.dialog_discard_csr_body)
                messageConfirm(builder, title, message, getString(R.string.dialog_button_discard))
            }
            TAG_UPDATE_SW -> { // User would like to update the application
                title = getString(R.string.dialog_update_title)
                message = getString(R.string.dialog_update_body, getString(R.string.app_name))
                messageConfirm(builder, title, message, getString(android.R.string.ok))
            }
            TAG_CERT_WARN -> { // Certificate expiry warning dialogs
                cert = EECertificates.get(inputCertID)
                // When no certificate matches, nothing is set on the builder and an empty dialog
                // is returned.
                if (cert != null) {
                    title = getString(R.string.dialog_cert_expire_title)
                    message = CertificateValidation.getExpiryString(cert.expiryDate)
                    // There is a single button, so the only button reports true. Back press still
                    // reports false through onCancel.
                    messageConfirm(builder, title, message)
                }
            }
            TAG_REMOVE_CERT -> { // Remove certificate
                cert = EECertificates.get(inputCertID)
                // A missing certificate only blanks the name in the title; the dialog is still
                // shown.
                title = getString(R.string.dialog_remove_title, cert?.toString() ?: "")
                message = getString(R.string.dialog_remove_body)
                messageConfirm(builder, title, message, getString(R.string.dialog_button_remove))
            }
            TAG_REMOVE_CA_CERT -> { // Remove CA certificate
                val caCert = CACertificates.get(inputCertID)
                title = getString(R.string.dialog_remove_title, caCert?.toString() ?: "")
                message = getString(R.string.dialog_remove_body)
                messageConfirm(builder, title, message, getString(R.string.dialog_button_remove))
            }
            TAG_REPLACE_CERT -> { // Replace certificate
                cert = EECertificates.get(inputCertID)
                title = getString(R.string.dialog_replace_title, cert?.toString() ?: "")
                message = getString(R.string.dialog_replace_body)
                messageConfirm(builder, title, message, getString(R.string.dialog_button_replace))
            }
            TAG_REMOVE_CSR -> { // Remove CSR
                csr = CSRs.get(inputCertID)
                title = getString(R.string.dialog_remove_title, csr?.toString() ?: "")
                message = getString(R.string.dialog_remove_body)
                messageConfirm(builder, title, message, getString(R.string.dialog_button_remove))
            }
            TAG_REMOVE_PROFILE -> { // Remove profile
                cert = EECertificates.get(inputCertID)
                // Without the certificate the profile cannot be looked up, and the dialog is left
                // empty.
                if (cert != null) {
                    profile = cert.getProfile(inputProfileID)
                    title = getString(R.string.dialog_remove_title, profile?.toString(true) ?: "")
                    message = getString(R.string.dialog_remove_body)
                    messageConfirm(builder, title, message, getString(R.string.dialog_button_remove))
                }
            }
            TAG_DISCARD_PROFILE -> { // Profile has been modified, discard?
                title = getString(R.string.dialog_discard_prof_title)
                message = getString(R.string.dialog_discard_prof_body)
                messageConfirm(builder, title, message, getString(R.string.dialog_button_discard))
            }
            TAG_REVERT_PROFILE -> { // Profile has been modified, revert?
                title = getString(R.string.dialog_revert_prof_title)
                message = getString(R.string.dialog_revert_prof_body)
                // Revert reuses the discard button label.
                messageConfirm(builder, title, message, getString(R.string.dialog_button_discard))
            }
            else -> throw InputDialogException("Unknown tag.") // Usage developer error somewhere...
        }
        return builder.create()
    }

    /**
     * This is what happens if the user cancels, either by back-button or pressing cancel button.
     */
    override fun onCancel(dialog: DialogInterface) {
        // The cancel button reports through its own handler. This covers back press and touching
        // outside the dialog, and also reports false.
        listener?.onConfirmDialogSelection(dialogTag, inputCertID, inputProfileID, false)
    }

    /**
     * Setup presets for a 2 button dialog where the left cancel the action, and the right do the
     * action.
     *
     * @param builder Builder to apply presets on.
     * @param title The title of the dialog to preset.
     * @param message The message content of the dialog to preset.
     * @param okButtonText The text on the positive button (what to do).
     */
    private fun messageConfirm(builder: MaterialAlertDialogBuilder, title: String, message: String, okButtonText: String) {
        // Both buttons send the same tag and IDs and differ only in the flag.
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButtonText) { _, _ ->
                    // Outcome 1 - we confirmed being here.
                    listener?.onConfirmDialogSelection(dialogTag, inputCertID, inputProfileID, true)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    // Outcome 2 - we clicked the cancel button.
                    listener?.onConfirmDialogSelection(dialogTag, inputCertID, inputProfileID, false)
                }
    }

    /**
     * Setup presets for a 1 button dialog were the sole button acknowledges the problem.
     *
     * @param builder Builder to apply presets on.
     * @param title The title of the dialog to preset.
     * @param message The message content of the dialog to preset.
     */
    private fun messageConfirm(builder: MaterialAlertDialogBuilder, title: String, message: String) {
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    // Outcome 1 - we confirmed being here.
                    listener?.onConfirmDialogSelection(dialogTag, inputCertID, inputProfileID, true)
                }
    }
}
