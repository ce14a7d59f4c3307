/*
 * Keeps an append-only text log file under the app's files directory, optionally in a certSubdir
 * folder, and renders it as plain text or HTML. writeLine stores each prefix/message pair in an
 * in-memory buffer and starts a background thread that moves buffered lines into the file. Readers
 * combine the parsed file contents with any still-buffered lines. Constructing an instance creates
 * the folder and file as side effects, and the empty flag is derived from the file length at that
 * moment, then updated only by writeLine and clear.
 */
package com.selreto.buddy.datasets.logs

import com.selreto.buddy.utility.logRow
import com.selreto.roadwarrior.core.RoadWarriorApplication
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Collections

@Suppress("unused")
data class Log(
    val certSubdir: String?,
    val filename: String
) {
    /**
     * Must stay declared above logFile, because initializers run in declaration order and
     * logFile's initializer assigns it.
     */
    var empty = true
        private set
    /**
     * Each entry is [prefix, message]; a line sits here from writeLine until a writer thread moves
     * it to the file.
     */
    private val lineBuffer = Collections.synchronizedList(mutableListOf<Array<String>>())
    private val logsSubdir = "logs"
    /**
     * Resolves to filesDir/logs or filesDir/logs/<certSubdir>; mkdirs runs during construction.
     */
    private val logFile = File(
        "${RoadWarriorApplication.GetApplicationContext()
            .filesDir.absolutePath}${File.separator}${logsSubdir}${certSubdir?.let { "${File.separator}$certSubdir" } ?: ""}"
    ).also { it.mkdirs() }.run {
        File(toString(), "$filename.log")
    }.also { logFile ->
        if (!logFile.exists()) {
            // A failed create is ignored; readFile catches the resulting read error, and
            // FileWriter in append mode creates the file when writeFile runs.
            try {
                logFile.createNewFile()
            } catch (e: IOException) {
                // dont care 'bout not being able to create log files
            }
        } else {
            empty = logFile.length() <= 0
        }
    }

    fun clear() {
        empty = true
        synchronized(lineBuffer) {
            lineBuffer.clear()
        }
        clearFile()
    }

    fun delete() {
        logFile.delete()
    }

    fun writeLine(
        prefix: String,
        message: String
    ) {
        // Set before the line reaches the file, so the flag also counts lines that are only
        // buffered.
        empty = false
        synchronized(lineBuffer) {
            lineBuffer.add(arrayOf(prefix, message))
        }

        // Each call starts its own thread; whichever thread takes the lock first writes every
        // pending line, and later threads find the buffer empty.
        writeFile()
    }

    fun exportLog(): String {
        return generateLog(
            date = true,
            html = false
        )
    }

    fun showLog(
        extended: Boolean
    ): String {
        return generateLog(
            date = extended,
            html = true
        )
    }

    private fun generateLog(
        date: Boolean,
        html: Boolean
    ): String {
        val logStr = StringBuilder()
        if (html) {
            logStr.append("<html><body><small>")
        }
        // Flushed lines are read first, then lines still buffered, so output stays in write order.
        // Both are read under the lineBuffer lock, so no write is between buffer and file.
        synchronized(lineBuffer) {
            logStr.append(buildLogString(readFile(), date, html))
            logStr.append(buildLogString(lineBuffer, date, html))
        }

        if (html) {
            logStr.append("</small></body></html>")
        }
        return logStr.toString()
    }

    private fun buildLogString(
        logBuffer: MutableList<Array<String>>,
        date: Boolean,
        html: Boolean
    ): StringBuilder {
        val context = RoadWarriorApplication.GetApplicationContext()
        val logStr = StringBuilder()
        for (line in logBuffer) {
            if (html) {
                // In HTML mode each row is produced by logRow from the prefix, the message and the
                // date flag.
                logStr.append(logRow(context, line[0], line[1], date))
            } else {
                // In plain output the prefix is written only when date is true, followed by the
                // message and a CRLF line ending.
                if (date) {
                    logStr.append(line[0])
                }
                logStr.append(line[1])
                logStr.append("\r\n")
            }
        }
        return logStr
    }

    /**
     * This annotation only serializes the thread start; ordering of the writes themselves comes
     * from the lineBuffer lock.
     */
    @Synchronized
    private fun writeFile() {
        // write buffered log lines to the file on a background thread
        Thread {
            var wr: BufferedWriter? = null
            try {
                wr = BufferedWriter(FileWriter(logFile, true))
                synchronized(lineBuffer) {
                    val iterator = lineBuffer.iterator()
                    while (iterator.hasNext()) {
                        val logLine = iterator.next()
                        wr.write("${logLine[0]}${logLine[1]}")
                        wr.newLine()
                        // Removing each line inside the lock keeps it from being written twice by
                        // concurrent writer threads.
                        iterator.remove()
                    }
                    // The lines reach the file before the lock is released, so they are never
                    // missing from both, and a later write appends after them.
                    wr.flush()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    wr?.close()
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    private fun readFile(): MutableList<Array<String>> {
        val lines = mutableListOf<Array<String>>()
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(logFile))
            while (true) {
                val line = reader.readLine() ?: break
                var date = ""
                var logLine = line
                // Splits at the first " >  ", so "X  INFO   >  hi" gives the prefix "X  INFO   >
                // " (idx+4 keeps the separator) and the message "hi". Lines without the separator,
                // or starting with it (idx 0), get an empty prefix.
                val idx = line.indexOf(" >  ")
                if (idx > 0) {
                    date = line.substring(0, idx + 4)
                    logLine = logLine.substring(idx + 4)
                }
                lines.add(arrayOf(date, logLine))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (e: Exception) {
            }
        }

        return lines
    }

    private fun clearFile() {
        var wr: BufferedWriter? = null

        try {
            // Opening with append=false truncates the file to zero length; the empty write adds
            // nothing.
            wr = BufferedWriter(FileWriter(logFile, false))
            wr.write("")
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                wr?.close()
            } catch (e: Exception) {
            }
        }
    }
}
