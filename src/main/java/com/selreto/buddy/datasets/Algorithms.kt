/*
 * Keeps the set of algorithms for one certificate: it loads them from JSON storage when built,
 * applies changes sent by a management source, imports algorithms packed in NDP archive files and
 * writes the non-built-in ones back. A management cycle starts with setAlgorithmsToRemove,
 * getNewAndUpdatedAlgorithms and setAlgorithmsToImport, which only queue work and raise a flag.
 * updateManagedAlgorithms then applies the queued removals and imports and clears the queues.
 * Loading, adding, removing and importing change only the in-memory set until save() writes a
 * filtered copy on a background thread.
 */
package com.selreto.buddy.datasets

import com.selreto.NDPP.NdpIOException
import com.selreto.NDPP.NdpIn
import com.selreto.buddy.R
import com.selreto.buddy.datasets.algorithms.Algorithm
import com.selreto.buddy.datasets.algorithms.AlgorithmDuplicateException
import com.selreto.buddy.datasets.algorithms.AlgorithmInvalidException
import com.selreto.buddy.datasets.algorithms.AlgorithmNotSupportedException
import com.selreto.buddy.datasets.algorithms.AlgorithmPasswordException
import com.selreto.buddy.datasets.algorithms.generateAlgorithmPath
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.utility.copyFileToDir
import com.selreto.buddy.utility.findFileInList
import com.selreto.buddy.utility.getXmlValue
import com.selreto.buddy.utility.untar
import com.selreto.roadwarrior.core.RoadWarriorApplication

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date

import kotlin.concurrent.thread

import org.apache.commons.compress.archivers.ArchiveException
import org.xmlpull.v1.XmlPullParserException

class Algorithms(private val certificate_id: String ) : Iterable<Algorithm> {
    /**
     * Raised by any of the three queueing methods; updateManagedAlgorithms acts only while it is
     * set and always lowers it.
     */
    private var managementFunctionsCalled = false
    /**
     * Ids queued by setAlgorithmsToRemove, which replaces the list on each call.
     */
    private val tempAlgorithmIdsToRemove = mutableListOf<String>()
    /**
     * Paths queued by setAlgorithmsToImport, which appends, so paths from several calls build up
     * until updateManagedAlgorithms clears them.
     */
    private val tempAlgorithmFilesToImport = mutableListOf<String>()
    /**
     * Set when loading failed or found no stored data, so the set starts empty.
     */
    internal var upgradeV1Flag = false
    /**
     * Set when stored data of version 2 or lower is read under current version 3. For example,
     * saved 2 and current 3 purges, while saved 3 does not.
     */
    private var upgradePurgeFlag = false

    private val algorithms: MutableSet<Algorithm>
    // The algorithms as the last save() copied them, written by the save threads.
    private var savedAlgorithms = listOf<Algorithm>()

    init {
        val alg = try {
            // Any exception while loading counts the same as no stored data.
            JsonHelper.loadData<MutableSet<Algorithm>>(JsonHelper.StorageElement.Algorithm, certificate_id)
        } catch (e: Exception) {
            null
        }
        if(alg == null) {
            upgradeV1Flag = true
            algorithms = mutableSetOf()
        } else {
            if( (JsonHelper.saved_versions.AlgorithmVer <= 2)
                    && (JsonHelper.current_versions.AlgorithmVer == 3 ) ) {
                upgradePurgeFlag = true
            }
            algorithms = alg
        }

        // Each loaded algorithm is bound to this store's certificate id.
        algorithms.forEach { it.certificateID = certificate_id }

        if(upgradePurgeFlag) {
            // Iterate over a copy, remove() modifies the set
            algorithms.toList().forEach { remove(it.id) }
            save()
        } else {
            var needs_save = false
            // The flags are OR-ed together, so one flagged algorithm is enough to trigger a single
            // save.
            algorithms.forEach { needs_save = needs_save or it.saveAfterUpgrade }
            if(needs_save) { save() }
        }
    }

    fun isEmpty(): Boolean { return algorithms.isEmpty() }

    fun isNotEmpty(): Boolean { return algorithms.isNotEmpty() }

    override fun iterator(): Iterator<Algorithm> { return algorithms.iterator() }

    fun get(algorithm_id : String? ) : Algorithm? {
        // The match ignores case, and a null id matches nothing, so get(null) returns null.
        return algorithms.firstOrNull { it.id.equals(algorithm_id,true) }
    }

    @Throws(IOException::class)
    internal fun add(algorithm: Algorithm, file: File) : Boolean {
        algorithm.certificateID = certificate_id
        // The file is copied into a directory built from the certificate id and the algorithm's
        // system id. ipgSystem must be set, or !! throws.
        algorithm.file = file.copyFileToDir(File(generateAlgorithmPath(certificate_id,algorithm.ipgSystem!!.id)))
        return algorithms.add(algorithm)
    }

    internal fun remove(algorithm_id : String) : Boolean {
        val algorithm = algorithms.firstOrNull { it.id.equals(algorithm_id,true) }
        return if(algorithm != null) {
            // The stored file is deleted before the entry is dropped. The result is false when no
            // id matches, ignoring case.
            algorithm.file?.delete()
            algorithms.remove(algorithm)
        } else false
    }

    /**
     * An algorithm is queued only if it belongs to system_id (ignoring case), is missing from
     * management_algs and its lastUpdate is earlier than update_date.
     */
    internal fun setAlgorithmsToRemove(system_id: String, management_algs : List<String>, update_date : Date ) {
        tempAlgorithmIdsToRemove.clear()
        algorithms.forEach {
            if(it.ipgSystem?.id.equals(system_id,true)) {
                if(it.id !in management_algs) {
                    if(update_date.after(it.lastUpdate))
                        tempAlgorithmIdsToRemove.add(it.id)
                }
            }
        }
        managementFunctionsCalled = true
    }

    /**
     * The result lists management ids unknown locally, on any system, plus this system's listed
     * ids whose lastUpdate is earlier than last_update. With a list of a and b, no local a, and a
     * local b older than last_update, the result is a then b.
     */
    internal fun getNewAndUpdatedAlgorithms(system_id: String, management_algs: List<String>, last_update: Date ): List<String> {
        val algs = mutableListOf<String>()
        val idList = algorithms.map { it.id }
        management_algs.forEach {
            if(!idList.contains(it))
                algs.add(it)
        }

        algorithms.forEach {
            if(system_id.equals(it.ipgSystem?.id,true)) {
                if(it.id in management_algs) {
                    if(last_update.after(it.lastUpdate)) {
                        algs.add(it.id)
                    }
                }
            }
        }
        managementFunctionsCalled = true

        return algs
    }

    internal fun setAlgorithmsToImport(file_paths : List<String> ) {
        tempAlgorithmFilesToImport.addAll(file_paths)
        managementFunctionsCalled = true
    }

    internal fun updateManagedAlgorithms( cert_id : String) : Boolean {
        val context = RoadWarriorApplication.GetApplicationContext()
        var needs_save = false

        // needs_save is true whenever the management methods were called, even if nothing changed.
        if( managementFunctionsCalled ) {
            needs_save = true
            tempAlgorithmIdsToRemove.forEach {
                // Removal goes through remove(), so the algorithm's stored file is deleted too.
                val algorithm = get( it )
                algorithm?.let {
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Info, context.getString(R.string.applog_managed_alg_removed, algorithm.toString()))
                    remove(it.id)
                }
            }

            val al_iter = algorithms.iterator()
            while(al_iter.hasNext()) {
                val alg = al_iter.next()
                // An existing entry whose id equals an import file's base name, ignoring case, is
                // dropped. Without this, importAlgorithm's duplicate check would reject the new
                // file.
                if(tempAlgorithmFilesToImport.any { File(it).nameWithoutExtension.equals(alg.id, true) } )
                    al_iter.remove()
            }


            tempAlgorithmFilesToImport.forEach {
                try {
                    val algorithm = importAlgorithm(File(it), cert_id)
                    algorithms.add(algorithm)
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Info, context.getString(R.string.applog_alg_import, algorithm.toString()))
                } catch( e : Exception  ) {
                    e.printStackTrace()
                }
            }
        }

        managementFunctionsCalled = false
        tempAlgorithmIdsToRemove.clear()
        tempAlgorithmFilesToImport.clear()

        return needs_save
    }

    // // -------------------------------------------------------------------------
    // Algorithm import
    // // -------------------------------------------------------------------------

    @Throws(AlgorithmInvalidException::class, AlgorithmNotSupportedException::class, AlgorithmDuplicateException::class, AlgorithmPasswordException::class, IOException::class)
    private fun importAlgorithm( ndp_file : File, cert_id: String ) : Algorithm {
        val context = RoadWarriorApplication.GetApplicationContext()

        // Files that are not in NDP format are rejected before any temporary data is made.
        if(!NdpIn.isNdpFile(ndp_file)) throw AlgorithmInvalidException()

        var ndp_in : NdpIn? = null
        var algorithm_meta : ByteArrayInputStream? = null
        try {

            val tmp_dir = context.cacheDir.toString()
            // The archive is unpacked into the app cache directory.
            ndp_in = NdpIn(tmp_dir,ndp_file)
            // Archives whose productID is not 1 or whose applicationID is not 4 are rejected as
            // invalid.
            if (ndp_in.productID != 1)
                throw AlgorithmInvalidException()

            if (ndp_in.applicationID != 4)
                throw AlgorithmInvalidException()

            val meta_string = ndp_in.metaData
            algorithm_meta = ByteArrayInputStream(meta_string.toByteArray())

            val alg_id = algorithm_meta.getXmlValue("UUID")
            // An empty UUID in the metadata counts as invalid.
            if (alg_id == "") { throw AlgorithmInvalidException() }

            // An id already in the set, ignoring case, is refused.
            if (get(alg_id) != null) { throw AlgorithmDuplicateException() }

            val contents_file : File
            try {
                // A read failure on the payload is reported as a password error.
                contents_file = ndp_in.data
            } catch( e : NdpIOException ) {
                throw AlgorithmPasswordException()
            }

            // The wanted entry is the metadata Name plus ".conf", searched in the untarred file
            // list.
            val contents_name = algorithm_meta.getXmlValue("Name") + ".conf"
            val contents_list = contents_file.absolutePath.untar(context.cacheDir.toString())
            val contents_index = findFileInList(contents_list, contents_name)
            val algorithm_file = contents_list[contents_index]
            if (!algorithm_file.exists()) { throw AlgorithmNotSupportedException() }

            val algorithm = algorithmBuilder(algorithm_meta,cert_id)
            // Only the .conf file is copied into the algorithm directory; the cache copies are not
            // kept.
            algorithm.file = algorithm_file.copyFileToDir(File(generateAlgorithmPath(cert_id,algorithm.ipgSystem!!.id)))

            return algorithm

        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            throw AlgorithmInvalidException()
        } catch (e: ArchiveException) {
            e.printStackTrace()
            throw AlgorithmInvalidException()
        } finally {
            // Cleanup errors are swallowed so they do not hide the result or the exception already
            // thrown.
            if(algorithm_meta != null) try{ algorithm_meta.close() } catch (e : Exception) { }
            if(ndp_in != null ) try{ ndp_in.destroy() } catch (e: Exception) { }
        }
    }


    @Synchronized
    fun save() {
        // The write happens on a new thread, so this returns before the data is stored. The set is
        // copied here, on the caller's thread, and each thread writes the newest copy under the
        // lock, so an older one never lands last. Built-in algorithms are never persisted.
        savedAlgorithms = algorithms.filter { !it.builtIn }
        thread { synchronized(this) {
            JsonHelper.saveData<List<Algorithm>>(JsonHelper.StorageElement.Algorithm,savedAlgorithms,certificate_id)
        }}
    }

    companion object {

        @Throws(AlgorithmInvalidException::class, IOException::class)
        private fun algorithmBuilder( metadata: InputStream, cert_id: String ): Algorithm {
            InputStreamReader(metadata).close()
            try {
                val id = metadata.getXmlValue("UUID")
                val name = metadata.getXmlValue("Name")
                // Slot must parse as an Int. A value such as "x" throws, and the catch turns that
                // into AlgorithmInvalidException.
                val slot = metadata.getXmlValue("Slot").toInt()
                val dsVersion = metadata.getXmlValue("DSVersion")
                val sdk = metadata.getXmlValue("SDK")
                val ipgs_id = metadata.getXmlValue("SystemID")

                return Algorithm(id, name, slot, dsVersion, sdk, false, systemID = ipgs_id,certificateID = cert_id)

            } catch (e : Exception) {
                throw AlgorithmInvalidException()
            }
        }
    }
}
