/*
 * Wraps one shared Log stored as app_log.log directly in the logs folder, prefixing each line with
 * the current time and a padded level tag before handing it to that Log.
 */
package com.selreto.buddy.datasets.logs

import com.selreto.buddy.utility.logDateFormat
import java.util.Date

object ApplicationLog {
    const val ID_APPLOG = "app_log"
    val log = Log(
        certSubdir = null,
        filename = ID_APPLOG
    )

    enum class LogLevel {
        Info,
        Warning,
        Error
    }

    val empty
        get() = log.empty

    fun writeLine(
        level: LogLevel,
        message: String
    ) {
        // The prefix always ends with " >  ", which Log.readFile splits on to separate prefix from
        // message when the file is read back.
        log.writeLine(
            prefix = "${logDateFormat.format(Date())}${when (level) {
                LogLevel.Info -> "  INFO  "
                LogLevel.Warning -> "  WARN  "
                LogLevel.Error -> "   ERR  "
            }} >  ",
            message = message
        )
    }
}
