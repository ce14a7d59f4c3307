/*
 * Shows a modal password prompt and reports the typed text, or a cancel, to the host activity
 * through a listener interface. The host is bound in onAttach by casting the context and unbound
 * in onDetach. createDialog builds one text field inside a TextInputLayout and picks its setup by
 * the dialog tag. It then ties the OK button's state to the first showing, to each edit, and to
 * the keyboard's enter or done action. The typed text and OK state are written in
 * onSaveInstanceState and read back in createDialog, so the entry survives recreation.
 */
package com.selreto.buddy.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.selreto.buddy.R

// ==================================================
class PasswordInputDialog : InputDialog() {
    // --------------------------------------------------
    interface PasswordInputDialogListener {
        /**
         * Called from the OK button with the tag and the field's text as a String.
         */
        fun onPasswordInputDialogComplete(tag: String, value: String?)
        /**
         * Called both from the Cancel button and from onCancel, so a host may see this for a
         * button press or for a back press or outside touch.
         */
        fun onPasswordInputDialogCancelled(tag: String)
    }

    // --------------------------------------------------
    private var listener: PasswordInputDialogListener? = null

    /**
     * Both views are created afresh in createDialog and must exist before onSaveInstanceState
     * reads the text.
     */
    private lateinit var textInput1: TextInputEditText
    private lateinit var layoutInput1: TextInputLayout

    /**
     * Last enabled state of the OK button, kept so it can be saved across recreation.
     */
    private var okButtonState: Boolean = false

    // --------------------------------------------------
    companion object {
        private const val ARGS_OK_BUTTON_STATE = "ok_button_state"

        /**
         * Cap enforced by an InputFilter in passwordCertImport, so pasted text longer than 128
         * characters is cut to the first 128.
         */
        private const val MAX_PASSWORD_LENGTH = 128

        /**
         * Bundle key for the text in the field when state is saved.
         */
        private const val ARGS_DATA1 = "data1"
        /**
         * The only tag createDialog accepts; any other tag makes it throw.
         */
        const val TAG_CERT_IMPORT = "cert_import"

        // --------------------------------------------------
        fun newInstance(tag_in: String): PasswordInputDialog {
            val frag = PasswordInputDialog()
            // The tag is carried in the fragment arguments, which the framework keeps when the
            // fragment is recreated.
            frag.arguments = newInstanceParent(tag_in)
            return frag
        }

        // --------------------------------------------------
        private fun enableOkButton(tv_layout1: TextInputLayout): Boolean {
            // Clears any error shown on the layout and reports true, so every call here leaves the
            // OK button enabled.
            tv_layout1.isErrorEnabled = false
            return true
        }

    }

    // --------------------------------------------------
    // Android Override Methods
    // --------------------------------------------------
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // check that implements listener
        try {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // message naming the context.
            listener = context as PasswordInputDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement PasswordInputDialogListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops calls into the detached activity; the button handlers use a
        // safe call, so after this they do nothing.
        listener = null
    }

    // --------------------------------------------------
    public override fun createDialog(savedInstanceState: Bundle?): Dialog {
        super.createDialog(savedInstanceState)

        // The themed wrapper applies the app's alert dialog style to the builder.
        val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(activity, R.style.AppTheme_AlertDialog))

        layoutInput1 = TextInputLayout(requireActivity())
        textInput1 = TextInputEditText(requireActivity())

        // restore the saved state
        val data1 : String = savedInstanceState?.getString(ARGS_DATA1) ?: ""
        // With no saved state, both values fall back to an empty field and a disabled button.
        okButtonState = savedInstanceState?.getBoolean(ARGS_OK_BUTTON_STATE) ?: false

        // The tag read from the arguments chooses how the field, title and buttons are set up.
        when (dialogTag) {
            TAG_CERT_IMPORT -> passwordCertImport(builder, data1)
            else -> throw InputDialogException("Unknown tag.")
        }

        val alertDialog = builder.create()

        // Asks for the soft keyboard to show with the dialog so the password can be typed at once.
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        // --------------------------------------------------
        // define action when dialog box is shown.
        alertDialog.setOnShowListener {
            // getButton only returns the positive button once the dialog is shown, which is why
            // its state is set here rather than right after create.
            okButtonState = enableOkButton(layoutInput1)
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = okButtonState
        }

        // --------------------------------------------------
        // define actions when review text changes.
        textInput1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Re-evaluates the OK state after every edit to the field.
                okButtonState = enableOkButton(layoutInput1)
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = okButtonState
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // define the action when editor action is triggered. returns whether the action was handled.
        textInput1.setOnEditorActionListener { _, actionId, event ->
            // If the event is on the "enter" key or the "done" action
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                // The condition groups as (event non-null and key is ENTER) or action is DONE, so
                // a DONE action with a null event also submits. Returning true only after clicking
                // an enabled OK consumes the action; otherwise false lets default handling run.
                if (alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                    return@setOnEditorActionListener true
                }
            }
            false
        }

        // Return the AlertDialog
        return alertDialog
    }

    // --------------------------------------------------
    override fun onCancel(dialog: DialogInterface) {
        // Reached on a back press or outside touch; the Cancel button reports through its own
        // handler instead.
        listener?.onPasswordInputDialogCancelled(dialogTag)
    }

    // --------------------------------------------------
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(ARGS_OK_BUTTON_STATE, okButtonState)
        // The text goes into the saved Bundle so createDialog can restore it as the preload.
        outState.putString(ARGS_DATA1, textInput1.text.toString())
    }

    // --------------------------------------------------
    // Private Helper Methods
    // --------------------------------------------------
    private fun passwordCertImport(builder: MaterialAlertDialogBuilder, preload1 : String) {
        // The password variation plus the transformation method masks the characters, and
        // NO_SUGGESTIONS keeps the keyboard from offering completions.
        textInput1.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_VARIATION_PASSWORD
        textInput1.transformationMethod = PasswordTransformationMethod()
        textInput1.setText(preload1)
        // Puts the cursor after any restored text, e.g. at index 6 for a six-character preload.
        textInput1.setSelection(preload1.length)
        textInput1.filters = arrayOf(InputFilter.LengthFilter(MAX_PASSWORD_LENGTH))
        builder.setTitle(getString(R.string.dialog_pwd_cert_import_title))
        builder.setView(buildDialogLayout(requireActivity()))
        // The OK handler reads the field at click time, so it reports whatever is typed then.
        builder.setPositiveButton(android.R.string.ok) { dialog, which -> listener?.onPasswordInputDialogComplete(TAG_CERT_IMPORT, textInput1.text.toString()) }
        builder.setNegativeButton(android.R.string.cancel) { dialog, which -> listener?.onPasswordInputDialogCancelled(TAG_CERT_IMPORT) }
    }

    // --------------------------------------------------
    private fun buildDialogLayout(context: Context): LinearLayout {
        val layout = LinearLayout(context)
        // Pixel offsets from dimension resources: the side value pads left and right, and the
        // title-to-content value pads top and bottom.
        val padSidesPx : Int = context.resources.getDimensionPixelOffset(R.dimen.dialog_sides_pad)
        val padTextPx : Int = context.resources.getDimensionPixelOffset(R.dimen.dialog_title_to_content)

        textInput1.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        layoutInput1.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                              LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)

        // The end icon lets the user toggle the masking on and off.
        layoutInput1.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        layoutInput1.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_NONE

        // The edit text must sit inside the TextInputLayout so the toggle icon and error state
        // attach to it.
        layoutInput1.addView(textInput1)

        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padSidesPx, padTextPx, padSidesPx, padTextPx)

        layout.addView(layoutInput1)

        return layout
    }

} // ==================================================
