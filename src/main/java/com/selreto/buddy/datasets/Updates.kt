/*
 * Keeps the state of a single pending app update in a singleton and persists it with Paper under
 * one key, moving through NoUpdate, Waiting, Downloading and Downloaded. setWaiting records the
 * version, release date, expected hash, filename and URL list, and saves. setDownloading and
 * setDownloadFailed change only the in-memory state. setDownloaded checks the file's SHA-256
 * against the stored hash before marking the update downloaded and saving. The read properties,
 * canDownload and getURLs all consult the in-memory state, and URLs are chosen by matching the
 * Boolean in each pair to the connected argument.
 */
package com.selreto.buddy.datasets

import com.selreto.buddy.utility.shortDisplayDateFormat
import com.selreto.buddy.utility.toHexString
import io.paperdb.Paper
import java.io.File
import java.security.MessageDigest
import java.util.Date
import kotlin.concurrent.thread

object Updates
{
    private val paper_key = "Updates"

    enum class StateType {
        NoUpdate,
        Waiting,
        Downloading,
        Downloaded
    }

    data class UpdateState(
        var state: StateType            = StateType.NoUpdate,
        val version: String             = "",
        val releaseDate: Date           = Date(),
        val sha256: String              = "",
        val filename: String            = "",
        val fullURLs: List<Pair<String, Boolean>> = listOf(),
        var filePath: String?           = null
    )
    {

    }

    // Read once, when the object is first used; if nothing is stored, a fresh NoUpdate state is
    // used.
    private var updateState: UpdateState = Paper.book().read(paper_key, UpdateState()) ?: UpdateState()
    // The state as the last save() copied it, written by the save threads.
    private var savedState = updateState

    val isNoUpdate: Boolean
        get() = updateState.state == StateType.NoUpdate

    val isWaiting: Boolean
        get() = updateState.state == StateType.Waiting

    val canUpdate: Boolean
        get() = updateState.state == StateType.Downloaded

    val version: String
        get() = updateState.version

    val date: Date
        get() = updateState.releaseDate

    val displayDate: String
        get() = shortDisplayDateFormat.format(updateState.releaseDate)

    val filename: String
        get() = updateState.filename

    // The path is exposed only after setDownloaded's hash check has passed, so in any other state
    // this is null.
    val filepath: String?
        get()  = if (updateState.state == StateType.Downloaded) updateState.filePath else null

    @Synchronized
    fun save() {
        // The state is copied here, so a later unsaved change (Downloading) is not stored. The
        // write runs on a new thread, so save() returns before the state is stored; each thread
        // writes the newest copy under the lock, so an older one never lands last.
        savedState = updateState.copy()
        thread { synchronized(this) { Paper.book().write(paper_key, savedState) } }
    }

    fun setNoUpdate()
    {
        updateState = UpdateState()
        save()
    }

    fun setWaiting(version: String, releaseDate: Date, sha256: String, filename: String, urls: List<Pair<String, Boolean>>)
    {
        updateState = UpdateState(StateType.Waiting, version, releaseDate, sha256, filename, urls)
        save()
    }

    fun setDownloading()
    {
        // Not saved, so the stored copy stays Waiting and a restart mid-download resumes as
        // Waiting.
        updateState.state = StateType.Downloading
    }

    fun setDownloaded(file: File): Boolean
    {
        val digester = MessageDigest.getInstance("SHA-256")
        // Reads the whole file into memory and compares hex case-insensitively; on a mismatch the
        // state stays as it was, for example Downloading, and nothing is saved.
        if (digester.digest(file.readBytes()).toHexString().equals(updateState.sha256, ignoreCase = true))
        {
            updateState.state = StateType.Downloaded
            updateState.filePath = file.path
            save()
            return true
        }
        return false
    }

    fun setDownloadFailed()
    {
        // Memory only, like setDownloading; it makes canDownload true again so the download can be
        // retried.
        updateState.state = StateType.Waiting
    }

    fun canDownload(connected: Boolean): Boolean {
        if (updateState.state != StateType.Waiting) return false
        // Example: with fullURLs [(a, true), (b, false)] and connected = false, b matches, so this
        // returns true.
        return updateState.fullURLs.any{ (_, tor) -> tor == connected }
    }

    fun getURLs(connected: Boolean): List<String> {
        if (updateState.state != StateType.Waiting) return listOf()
        return updateState.fullURLs.filter{ (_, tor) -> tor == connected }.map{ (url, _) -> url }
    }
}
