package com.selreto.buddy.ui.dialogs

import java.io.IOException

/**
 * Exceptions specific to Input dialog boxes.
 */
class InputDialogException(detailMessage: String?) : IOException(detailMessage) {
    companion object {
        /**
         * IOException is Serializable, and this fixed value keeps the serialized form stable
         * across builds.
         */
        private const val serialVersionUID = -7191945811024625995L
    }
}
